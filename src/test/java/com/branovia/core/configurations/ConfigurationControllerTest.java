/*
 * Tests the configuration REST endpoints end to end through MockMvc as a mock signed-in user, with
 * every write carrying a CSRF token. One test creates two items, updates one by id and checks the
 * list, has a blank value refused, then deletes the item and checks it is gone from the list.
 */
package com.branovia.core.configurations;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;

/** /experimental/configuration creates, reads, updates and deletes configuration items. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ConfigurationControllerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void itemsAreKeptByKeyAndABlankValueIsRefused() throws Exception {
        // The nanoTime suffix gives the keys of each run their own names, so the list filters
        // below match only the items this test made.
        String key = "test.configuration." + System.nanoTime();
        String created = mvc.perform(post("/experimental/configuration").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"key\":\"" + key + ".a\",\"value\":\"1\"}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.key").value(key + ".a"))
                .andReturn().getResponse().getContentAsString();
        // The id comes from the creation response and is the only handle the PUT and DELETE below
        // use; the key is not part of either URL.
        long id = ((Number) JsonPath.read(created, "$.id")).longValue();
        mvc.perform(post("/experimental/configuration").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"key\":\"" + key + ".b\",\"value\":\"2\"}")).andExpect(status().isCreated());

        // The PUT body carries only the value, and the list below still shows the item under its
        // key ".a", now with "3", while ".b" keeps "2".
        mvc.perform(put("/experimental/configuration/" + id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"3\"}")).andExpect(status().isOk()).andExpect(jsonPath("$.value").value("3"));
        mvc.perform(get("/experimental/configuration")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.key == '" + key + ".a')].value").value("3"))
                .andExpect(jsonPath("$[?(@.key == '" + key + ".b')].value").value("2"));

        // A value of a single space counts as blank, and any 4xx status is accepted as the
        // refusal.
        mvc.perform(post("/experimental/configuration").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"key\":\"" + key + ".c\",\"value\":\" \"}")).andExpect(status().is4xxClientError());

        mvc.perform(delete("/experimental/configuration/" + id).with(csrf())).andExpect(status().isNoContent());
        // After the delete, the filter on key ".a" matches nothing in the list.
        mvc.perform(get("/experimental/configuration")).andExpect(jsonPath("$[?(@.key == '" + key + ".a')]").isEmpty());
    }
}
