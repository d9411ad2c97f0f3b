/*
 * Sends GET requests as a mock user to the grid, filter and widget metadata endpoints and checks
 * chosen entries of the returned JSON by position. It also checks that an unknown name gives 404
 * for grids and filters; widgets have no such check.
 */
package com.branovia.management.metadata;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** Grid, filter and widget definitions are read by name from the classpath; unknown names are refused. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class DefinitionControllersTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void gridDefinitionByName() throws Exception {
        // Columns are checked by index, so reordering the servers grid definition breaks this.
        // Column 4 must map INSTALLED to the icon "managed".
        mvc.perform(get("/experimental/metadata/grids").param("name", "servers")).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("servers"))
                .andExpect(jsonPath("$.columns[0].fieldName").value("name"))
                .andExpect(jsonPath("$.columns[4].iconMap.INSTALLED").value("managed"));
        mvc.perform(get("/experimental/metadata/grids").param("name", "nope")).andExpect(status().isNotFound());
    }

    @Test
    void filterDefinitionByName() throws Exception {
        // Field 3 must be a DATE_RANGE, and field 4 must list tagName as its first field name.
        mvc.perform(get("/experimental/metadata/filters").param("name", "servers")).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("servers"))
                .andExpect(jsonPath("$.fields[3].type").value("DATE_RANGE"))
                .andExpect(jsonPath("$.fields[4].fieldNames[0]").value("tagName"));
        mvc.perform(get("/experimental/metadata/filters").param("name", "nope")).andExpect(status().isNotFound());
    }

    @Test
    void widgetDefinitionByName() throws Exception {
        // Field 5 of the server-details widget must be marked hidden.
        mvc.perform(get("/experimental/metadata/widgets").param("name", "server-details")).andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Server Details"))
                .andExpect(jsonPath("$.fields[5].hidden").value(true));
    }
}
