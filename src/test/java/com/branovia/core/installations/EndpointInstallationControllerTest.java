/*
 * Each test commits a server with virtual tools (EndpointVagent) and native tools
 * (EndpointNativeAgent), using UUID-based tool names. It reads them back through the installation
 * routes as a freshly saved admin. The first test checks the listing order and states, the
 * per-tool statistics and an unknown server id. The second checks that paging runs across the
 * virtual and then the native installations.
 */
package com.branovia.core.installations;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;

import java.util.Collections;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/** Installations: a server's virtual and native tools with their states, the per-tool statistics, and an unknown server refused. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class EndpointInstallationControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void listsAServersInstallationsAndCountsThemPerTool() throws Exception {
        // Random tool names make the statistics entry for this tool count only the two servers
        // created here.
        String tool = "installed-" + UUID.randomUUID();
        String nativeTool = "native-" + UUID.randomUUID();
        // Both servers are connected; only the status of their virtual tool differs, so any
        // difference in state comes from RUNNING versus STOPPED.
        long[] servers = tx.execute(t -> {
            EndpointServer connected = server(tool + "-1", VLinkState.CONNECTED);
            EndpointServer other = server(tool + "-2", VLinkState.CONNECTED);
            vagent(connected, tool, EndpointVagentStatus.RUNNING);
            vagent(other, tool, EndpointVagentStatus.STOPPED);
            EndpointNativeAgent agent = new EndpointNativeAgent();
            agent.setEndpointServer(connected);
            agent.setAgent(new Agent(nativeTool, "7"));
            agent.setStatus(EndpointVagentStatus.RUNNING);
            em.persist(agent);
            return new long[] {connected.getId(), other.getId()};
        });
        AppUser admin = admin();

        // The total of 2 is one virtual tool plus one native tool on the first server; the virtual
        // one comes first, as MANAGED, and the native one second, as UNMANAGED.
        mvc.perform(get("/experimental/servers/" + servers[0] + "/installations").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.content[0].managementToolName").value(tool))
                .andExpect(jsonPath("$.content[0].toolType").value("MANAGED"))
                .andExpect(jsonPath("$.content[0].state").value("OK"))
                .andExpect(jsonPath("$.content[1].managementToolName").value(nativeTool))
                .andExpect(jsonPath("$.content[1].toolType").value("UNMANAGED"));
        // The second server's only tool is STOPPED, which the route shows as NOT_RUNNING.
        mvc.perform(get("/experimental/servers/" + servers[1] + "/installations").with(user(admin)))
                .andExpect(jsonPath("$.content[0].state").value("NOT_RUNNING"));

        String statistics = mvc.perform(get("/experimental/installations/statistics").with(user(admin)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JsonNode counted = null;
        // Walks the statistics tool list and keeps the entry whose tool name equals this test's
        // tool; if more than one matches, the last is kept.
        for (JsonNode entry : new ObjectMapper().readTree(statistics).get("tools")) {
            if (tool.equals(entry.get("tool").get("name").asText())) {
                counted = entry;
            }
        }
        assertThat(counted).isNotNull();
        // The total of 2 is both servers with the tool, and running is 1 because only the first
        // server's copy is RUNNING.
        assertThat(counted.get("total").asLong()).isEqualTo(2);
        assertThat(counted.get("running").asLong()).isEqualTo(1);

        // An id 100000 past the second server's is used as an unknown server and must get a 4xx
        // answer.
        mvc.perform(get("/experimental/servers/" + (servers[1] + 100000) + "/installations").with(user(admin)))
                .andExpect(status().is4xxClientError());
    }

    @Test
    void pagesRunThroughTheVirtualThenTheNativeInstallationsAndHoldNoMoreThanTheirSize() throws Exception {
        String tool = "paged-" + UUID.randomUUID();
        // The server gets two virtual tools, -a and -b, and two native tools, -c and -d, all
        // running.
        long server = tx.execute(t -> {
            EndpointServer s = server(tool, VLinkState.CONNECTED);
            vagent(s, tool + "-a", EndpointVagentStatus.RUNNING);
            vagent(s, tool + "-b", EndpointVagentStatus.RUNNING);
            for (String name : new String[] {tool + "-c", tool + "-d"}) {
                EndpointNativeAgent agent = new EndpointNativeAgent();
                agent.setEndpointServer(s);
                agent.setAgent(new Agent(name, "7"));
                agent.setStatus(EndpointVagentStatus.RUNNING);
                em.persist(agent);
            }
            return s.getId();
        });
        AppUser admin = admin();

        // With a page size of 3, page 0 holds -a and -b and then the first native tool, -c, so the
        // page crosses from virtual to native; the total still counts all four.
        mvc.perform(get("/experimental/servers/" + server + "/installations").param("size", "3").param("page", "0").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.content.length()").value(3))
                .andExpect(jsonPath("$.content[0].managementToolName").value(tool + "-a"))
                .andExpect(jsonPath("$.content[1].managementToolName").value(tool + "-b"))
                .andExpect(jsonPath("$.content[2].managementToolName").value(tool + "-c"));
        // Page 1 holds the remaining 4 - 3 = 1 installation, -d.
        mvc.perform(get("/experimental/servers/" + server + "/installations").param("size", "3").param("page", "1").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.content.length()").value(1))
                .andExpect(jsonPath("$.content[0].managementToolName").value(tool + "-d"));
    }

    /**
     * Must run inside a transaction; it returns the managed entity so that callers can attach
     * tools to it in the same transaction.
     */
    private EndpointServer server(String name, VLinkState state) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setHostName(name);
        server.setIps(Collections.singletonList("10.7.1.1"));
        server.setStatus(EndpointServerStatus.OK);
        server.setPowerState(EndpointServerPowerState.ON);
        server.setVlinkState(state);
        em.persist(server);
        return server;
    }

    private void vagent(EndpointServer server, String tool, EndpointVagentStatus status) {
        EndpointVagent vagent = new EndpointVagent();
        vagent.setEndpointServer(server);
        vagent.setAgent(new Agent(tool, "1.0"));
        vagent.setStatus(status);
        em.persist(vagent);
    }

    /**
     * Each call commits a new enabled admin with a unique username, and callers pass it as the
     * request principal through user().
     */
    private AppUser admin() {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("installations-" + UUID.randomUUID());
            u.setFirstName("Installations");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }
}
