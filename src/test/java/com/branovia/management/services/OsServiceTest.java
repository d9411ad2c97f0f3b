/*
 * Compares `read()` with `OsName.values()` sorted by constant name. The stored rows must therefore
 * come back ordered by name, one per constant, with no extras. Reading given names returns just
 * those, in any order.
 */
package com.branovia.management.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.os.entities.Os;
import com.branovia.management.os.services.OsService;
import com.branovia.os.OsName;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** The OS list service reads one stored row per OsName, as the changelog seeds them. */
@SpringBootTest
@AutoConfigureMockMvc
class OsServiceTest {

    @Autowired
    private OsService osService;

    @Test
    void listsEveryOsByNameAndLooksUpTheAskedOnes() {
        assertThat(osService.read()).extracting(Os::getName)
                .containsExactlyElementsOf(Arrays.stream(OsName.values())
                        .sorted(Comparator.comparing(OsName::name)).collect(Collectors.toList()));

        assertThat(osService.read(OsName.ALL_WINDOWS, OsName.WINDOWS_10)).extracting(Os::getName)
                .containsExactlyInAnyOrder(OsName.ALL_WINDOWS, OsName.WINDOWS_10);
        // An empty array yields nothing, rather than every OS.
        assertThat(osService.read(new OsName[0])).isEmpty();
    }
}
