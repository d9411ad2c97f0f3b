/*
 * Drives the script metadata endpoints end to end through MockMvc against the full application
 * context, checking status codes and JSON fields of each response. Before each test the shared
 * admin helper supplies the request processor that every request here carries, and request bodies
 * are built by string concatenation in one helper. Names get a System.nanoTime suffix so rows left
 * in the same database by other runs neither collide with nor match this test's lookups.
 */
package com.branovia.automation.tasks;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.jayway.jsonpath.JsonPath;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** /experimental/automation-scripts creates, lists, updates and deletes scripts, and refuses duplicated exit codes. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class AutomationScriptControllerTest {

    @Autowired
    private MockMvc mvc;

    /**
     * The transaction template and entity manager are used only to build the administrator request
     * processor.
     */
    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    /**
     * Reset before each test by signIn and applied to each request with .with(user).
     */
    private RequestPostProcessor user;

    @BeforeEach
    void signIn() {
        user = admin();
    }

    /** An administrator of the application, as the services read the logged-in user. */
    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    /**
     * Builds a Linux SH script body. The exitCodes text is pasted verbatim between the brackets,
     * so it must be zero or more comma-separated JSON objects; an empty string gives an empty
     * array. The name is not escaped, so it must not contain a double quote.
     */
    private String script(String name, String exitCodes) {
        return "{\"name\":\"" + name + "\",\"type\":\"SH\",\"os\":[\"Linux\"],\"inlineScript\":\"echo hi\","
                + "\"active\":true,\"exitCodes\":[" + exitCodes + "],\"parameters\":[]}";
    }

    @Test
    void scriptsAreCreatedListedUpdatedAndDeleted() throws Exception {
        // The nanoTime suffix keeps the names of this run apart from older rows that the listing
        // below also returns.
        String name = "script-" + System.nanoTime();
        String created = mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(script(name + "-a", "{\"code\":0,\"success\":true}")))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name + "-a"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath returns an Integer or a Long depending on the size of the number, so the id is
        // cast through Number before longValue.
        long id = ((Number) JsonPath.read(created, "$.id")).longValue();
        // A second script with no exit codes shows that an empty list is accepted, and gives the
        // listing a row the update must not touch.
        mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(script(name + "-b", ""))).andExpect(status().isCreated());

        // The update renames the first script to -c and sends two distinct codes, 0 and 3,
        // replacing its single code 0.
        mvc.perform(put("/experimental/automation-scripts/metadata/" + id).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(script(name + "-c", "{\"code\":0,\"success\":true},{\"code\":3,\"success\":false}")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name + "-c"));
        // A length of 2 on the -c entry shows that the update replaced the exit code list; -b must
        // still be listed.
        mvc.perform(get("/experimental/automation-scripts/metadata").with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + name + "-c')].exitCodes.length()").value(2))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-b')]").isNotEmpty());

        // Both entries use code 1, so the body is rejected for the duplicate even though
        // everything else matches the bodies accepted above.
        mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(script(name + "-d", "{\"code\":1},{\"code\":1}")))
                .andExpect(status().is4xxClientError());

        mvc.perform(delete("/experimental/automation-scripts/metadata/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        // Reading the deleted id back must fail with a client error.
        mvc.perform(get("/experimental/automation-scripts/metadata/" + id).with(user)).andExpect(status().is4xxClientError());
    }
}
