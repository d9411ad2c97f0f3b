/*
 * Checks that BackendPluginService builds a plugin from an in-memory zip and refuses zips with a
 * bad or missing part. Each test runs in a transaction that is rolled back afterwards. The zip()
 * helper writes name and content pairs as zip entries, so each case states its parts inline.
 */
package com.branovia.core.backends.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.backends.entities.DiscoveryType;
import com.branovia.core.backends.repositories.BackendPluginRepository;
import com.branovia.core.executables.entities.ExecutableFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** Backend plugins are stored from their zip: descriptor, checked environment definition, image and executable. */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class BackendPluginServiceTest {

    /**
     * REST-style descriptor whose executionType is read back as DiscoveryType.REMOTE_CLI.
     */
    private static final String DESCRIPTOR = "{\"cmdLine\":\"run.sh\",\"executionType\":\"REMOTE_CLI\","
            + "\"tool\":\"patcher\",\"supportedVersion\":\"1.0\"}";
    /**
     * One required variable of type IP_ADDRESS; the stored definition must equal this text
     * unchanged.
     */
    private static final String ENV = "{\"variables\":[{\"id\":\"host\",\"type\":\"IP_ADDRESS\",\"required\":true}]}";

    @Autowired
    private BackendPluginService service;

    @Autowired
    private BackendPluginRepository repository;

    @Test
    void storesThePluginAndItsExecutableFromTheZip() throws IOException {
        // The image sits at img/Icon.PNG with an upper-case extension and is still picked up; the
        // entries under bin/ make up the executable.
        byte[] zip = zip("plugin.descriptor", DESCRIPTOR, "environment.descriptor", ENV, "img/Icon.PNG", "png",
                "bin/run.sh", "echo run", "bin/lib/a.jar", "jar");

        Long id = service.create("patcher plugin", new ByteArrayInputStream(zip));

        assertThat(service.readNameById(id)).isEqualTo("patcher plugin");
        assertThat(service.readDescriptorById(id).getExecutionType()).isEqualTo(DiscoveryType.REMOTE_CLI);
        assertThat(service.readArgumentsDefinitionById(id)).isEqualTo(ENV);
        assertThat(service.readImageById(id)).isEqualTo("png".getBytes(StandardCharsets.UTF_8));
        // The stored plugin is the whole uploaded zip, byte for byte.
        assertThat(service.readPluginById(id)).isEqualTo(zip);
        BackendPlugin plugin = repository.findById(id).get();
        // Executable file names are taken relative to bin/, so a nested path keeps its subfolder
        // as "lib/a.jar".
        assertThat(plugin.getExecutable().getFiles()).extracting(ExecutableFile::getName)
                .containsExactlyInAnyOrder("run.sh", "lib/a.jar");
    }

    @Test
    void rejectsAnIllegalEnvironmentDefinitionOrMissingParts() throws IOException {
        // COLOR is not an accepted variable type, and the error message names
        // environment.descriptor.
        byte[] badType = zip("plugin.descriptor", DESCRIPTOR, "environment.descriptor",
                "{\"variables\":[{\"id\":\"host\",\"type\":\"COLOR\"}]}", "i.png", "png", "bin/run.sh", "x");
        assertThatThrownBy(() -> service.create("p", new ByteArrayInputStream(badType)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("environment.descriptor");

        // Without any bin/ entry, creation fails with a message about the missing executable
        // files.
        byte[] noBin = zip("plugin.descriptor", DESCRIPTOR, "i.png", "png");
        assertThatThrownBy(() -> service.create("p", new ByteArrayInputStream(noBin)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("executable files are missing");

        // Without an image entry, creation fails with a message about the missing image file.
        byte[] noImage = zip("plugin.descriptor", DESCRIPTOR, "bin/run.sh", "x");
        assertThatThrownBy(() -> service.create("p", new ByteArrayInputStream(noImage)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("image file is missing");
    }

    /**
     * Arguments alternate entry name and UTF-8 text, so their count must be even; an odd count
     * runs past the array end at i + 1.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
