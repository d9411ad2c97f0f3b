/*
 * Walks the categories REST endpoints through one lifecycle as a mock user with CSRF tokens. It
 * creates two categories, lists them, tries three invalid creates, then deletes one and lists
 * again. The create response is parsed with Jackson to get the generated id, which must appear
 * both in the Location header and in the body's url field.
 */
package com.branovia.management.categories;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/** Categories are created, listed and deleted; an id on create and a taken name are refused. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class CategoryControllerTest {

    @Autowired
    private MockMvc mvc;

    private final ObjectMapper json = new ObjectMapper();

    @Test
    void createListDeleteAndRefusals() throws Exception {
        // nanoTime gives a name that earlier runs did not use, which matters because a taken name
        // is refused.
        String name = "cat-" + System.nanoTime();
        MvcResult created = mvc.perform(post("/rest-api/categories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\"}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name)).andReturn();
        JsonNode body = json.readTree(created.getResponse().getContentAsString());
        long id = body.get("id").asLong();
        assertThat(created.getResponse().getHeader("Location")).isEqualTo("/rest-api/categories/" + id);
        assertThat(body.get("url").asText()).isEqualTo("/rest-api/categories/" + id);
        // A second category with a different name is accepted, which shows the refusal below is
        // about the repeated name.
        mvc.perform(post("/rest-api/categories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "-2\"}")).andExpect(status().isCreated());

        // The JSONPath filter picks the entry with the new id out of the whole list.
        mvc.perform(get("/rest-api/categories")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + id + ")].name").value(name));

        // Three creates are refused with 400: a name already taken, a body that carries its own
        // id, and an empty name.
        mvc.perform(post("/rest-api/categories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}")).andExpect(status().isBadRequest());
        mvc.perform(post("/rest-api/categories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":5,\"name\":\"other\"}")).andExpect(status().isBadRequest());
        mvc.perform(post("/rest-api/categories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"\"}")).andExpect(status().isBadRequest());

        // Delete answers 204, and the same filter on the list then matches nothing.
        mvc.perform(delete("/rest-api/categories/" + id).with(csrf())).andExpect(status().isNoContent());
        mvc.perform(get("/rest-api/categories")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + id + ")]").isEmpty());
    }
}
