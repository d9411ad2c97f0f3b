/*
 * Drives the experimental verification endpoints end to end through MockMvc against the full
 * Spring Boot context. The single test first commits a tool with a unique name and an enabled
 * admin user. It then posts VAI descriptions as that admin with a CSRF token, checking the
 * toolExists flag or a 400 answer. Finally it asks whether random automation script and task names
 * are unique. Random UUID suffixes keep its rows apart from rows left in the database, since the
 * test method runs without a transaction and nothing is rolled back.
 */
package com.branovia.verification.controllers;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.agents.entities.Tool;
import com.branovia.model.AppUser;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/** Verification: VAI upload checks (tool known or not, a name leaving the folder or naming the agent itself refused) and automation name uniqueness. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class VerificationControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void verifiesVaisAndAutomationNames() throws Exception {
        String toolName = "verified-" + UUID.randomUUID();
        // tx.execute commits the tool and the user before any request runs, because the test
        // method itself has no transaction for em.persist to join.
        AppUser admin = tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName(toolName);
            tool.setIcon(new byte[] {1});
            em.persist(tool);
            AppUser u = new AppUser();
            u.setUsername("verify-" + UUID.randomUUID());
            u.setFirstName("Verify");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });

        // The VAI posts run as the persisted admin through user(admin), which replaces the
        // class-level @WithMockUser principal for these requests. Here payloadName equals the
        // committed tool's name, so toolExists must be true.
        mvc.perform(post("/experimental/verification/vai").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"payloadName\":\"" + toolName + "\",\"fileName\":\"" + toolName + ".vai\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.toolExists").value(true));
        // The payload name new-tool belongs to no tool persisted here, and the file name is
        // random, so the tool is expected to be unknown.
        mvc.perform(post("/experimental/verification/vai").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"payloadName\":\"new-tool\",\"fileName\":\"new-tool-" + UUID.randomUUID() + ".vai\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.toolExists").value(false));
        // The file name starts with ../ and so points outside the upload folder, which must be
        // answered with 400 rather than a toolExists result.
        mvc.perform(post("/experimental/verification/vai").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"payloadName\":\"escape\",\"fileName\":\"../escape.vai\"}"))
                .andExpect(status().isBadRequest());
        // The payload name my-vlink is refused with 400 even though its file name is plain.
        mvc.perform(post("/experimental/verification/vai").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"payloadName\":\"my-vlink\",\"fileName\":\"my-vlink.vai\"}"))
                .andExpect(status().isBadRequest());
        // No user() or csrf() is added: this GET runs as the class-level mock user, and a random
        // script name is expected to be unique.
        mvc.perform(get("/experimental/verification/automation-script").param("name", "script-" + UUID.randomUUID()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.unique").value(true));
        // The task check takes both names and echoes scriptName back next to the unique flag. The
        // script name s is fixed, and only the task name is random.
        mvc.perform(get("/experimental/verification/automation-task").param("scriptName", "s").param("taskName", "t-" + UUID.randomUUID()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.unique").value(true)).andExpect(jsonPath("$.scriptName").value("s"));
    }
}
