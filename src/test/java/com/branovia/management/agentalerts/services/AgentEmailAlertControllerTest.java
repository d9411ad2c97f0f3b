/*
 * Drives the agent email alert endpoints over MockMvc as a saved admin, against tools persisted
 * directly through the entity manager. Alerts are keyed by tool id: POST creates one, GET reads
 * it, GET with /exists reports whether one is stored, and PUT replaces its settings. The test
 * checks that flags left out of a request come back false and that a refused update leaves the
 * stored list as it was. It also checks that a tool with no alert reads as not existing and as a
 * bad request.
 */
package com.branovia.management.agentalerts.services;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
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

/** Agent email alerts: one per tool, created, read, updated, and refused for a malformed address. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class AgentEmailAlertControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void createsReadsAndUpdatesAlertsPerToolAndRefusesABadAddress() throws Exception {
        // Each request below carries this admin through user(admin), which replaces the
        // class-level mock user for that request.
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        long first = tool("alerts-a-");
        long second = tool("alerts-b-");

        // Addresses are separated by semicolons, with spaces around them accepted; the response
        // echoes the tool id it was created for.
        mvc.perform(post("/experimental/agent-email-alerts").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"toolId\":" + first + ",\"emailList\":\"a@example.com; b@example.com\",\"errorEnabled\":true,\"enabled\":true}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.toolId").value(first))
                .andExpect(jsonPath("$.errorEnabled").value(true));
        mvc.perform(post("/experimental/agent-email-alerts").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"toolId\":" + second + ",\"emailList\":\"c@example.com\",\"infoEnabled\":true}"))
                .andExpect(status().isCreated());

        // The second alert was created with only infoEnabled set, so errorEnabled must read false.
        mvc.perform(get("/experimental/agent-email-alerts/" + second).with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.emailList").value("c@example.com"))
                .andExpect(jsonPath("$.infoEnabled").value(true)).andExpect(jsonPath("$.errorEnabled").value(false));
        mvc.perform(get("/experimental/agent-email-alerts/" + first + "/exists").with(user(admin)))
                .andExpect(jsonPath("$.exists").value(true));

        // The update sets only warningEnabled, yet errorEnabled, which was true at creation, reads
        // false afterwards. So PUT replaces every flag instead of merging with the stored ones.
        mvc.perform(put("/experimental/agent-email-alerts/" + first).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"emailList\":\"d@example.com\",\"warningEnabled\":true}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.emailList").value("d@example.com"))
                .andExpect(jsonPath("$.warningEnabled").value(true)).andExpect(jsonPath("$.errorEnabled").value(false));

        // One malformed entry in the list is enough for the whole update to be refused with 400.
        mvc.perform(put("/experimental/agent-email-alerts/" + second).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"emailList\":\"c@example.com;not-an-address\"}"))
                .andExpect(status().isBadRequest());
        // Reading back the old list shows that the refused update stored nothing.
        mvc.perform(get("/experimental/agent-email-alerts/" + second).with(user(admin)))
                .andExpect(jsonPath("$.emailList").value("c@example.com"));
        // A fresh tool that never had an alert gives the not-found case: exists is false and a
        // direct read is a bad request.
        long none = tool("alerts-none-");
        mvc.perform(get("/experimental/agent-email-alerts/" + none + "/exists").with(user(admin)))
                .andExpect(jsonPath("$.exists").value(false));
        mvc.perform(get("/experimental/agent-email-alerts/" + none).with(user(admin))).andExpect(status().isBadRequest());
    }

    /**
     * Persists a tool in its own transaction and returns its generated id. The random suffix keeps
     * names unique across runs, and the icon is given one byte so it is not empty.
     */
    private long tool(String prefix) {
        return tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName(prefix + UUID.randomUUID());
            tool.setIcon(new byte[] {1});
            em.persist(tool);
            return tool.getId();
        });
    }
}
