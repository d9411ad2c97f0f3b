/*
 * Checks the /experimental/os list against counts taken from the OsName enum: by default only
 * supported systems are returned, and with getUnsupportedOS=true every system is. UNKNOWN and ALL
 * are never counted.
 */
package com.branovia.rest.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.os.OsName;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** The started server answers the operating-system list from OsName. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class CommonsControllerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void listsSupportedOsAndMoreWhenUnsupportedAreAsked() throws Exception {
        // Expected size of the default list: the supported constants, not counting UNKNOWN and
        // ALL.
        long supported = Arrays.stream(OsName.values())
                .filter(os -> os != OsName.UNKNOWN && os != OsName.ALL && os.isSupported()).count();
        long all = Arrays.stream(OsName.values()).filter(os -> os != OsName.UNKNOWN && os != OsName.ALL).count();

        mvc.perform(get("/experimental/os")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value((int) supported))
                .andExpect(jsonPath("$[0].name").value(OsName.values()[2].name()));
        // With the flag, unsupported systems are listed too, so the size is every constant except
        // UNKNOWN and ALL.
        mvc.perform(get("/experimental/os").param("getUnsupportedOS", "true")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value((int) all));
    }
}
