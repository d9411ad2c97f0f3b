/*
 * Runs the tool-state evaluation job against one freshly persisted server and two new tools, then
 * checks that the overview endpoint and its CSV report both show the stored states. Setup data is
 * committed in its own transaction before the job runs. The agent on the server is named after the
 * first tool, and the assertions expect that tool OK and the second tool, which has no agent,
 * MISSING. Both requests use the same JSON query, so rows from other servers and tools are left
 * out.
 */
package com.branovia.tools.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.tools.overview.services.EndpointToolStateEvaluationJob;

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

/** Tool overview: the scheduled evaluation stores one state per server and tool, listed and counted in the CSV report. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ToolOverviewControllerTest {

    /**
     * MockMvc drives the controller in-process, without a running server.
     */
    @Autowired
    private MockMvc mvc;

    /**
     * Wraps setup in committed transactions, so the job and the controller can read the rows.
     */
    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private EndpointToolStateEvaluationJob job;

    /**
     * Persists the setup entities; each call to it here runs inside a tx.execute callback.
     */
    @PersistenceContext
    private EntityManager em;

    @Test
    void evaluationJobStoresStatesThatTheOverviewListsAndReports() throws Exception {
        // The random UUID keeps names unique across runs, and the "-a" / "-b" suffixes fix their
        // sort order by name.
        String prefix = "overview-" + UUID.randomUUID();
        String running = prefix + "-a";
        String missing = prefix + "-b";
        // The lambda cannot assign local variables, so the generated tool ids are passed out
        // through this array.
        long[] toolIds = new long[2];
        long serverId = tx.execute(t -> {
            toolIds[0] = tool(running);
            toolIds[1] = tool(missing);
            EndpointServer server = new EndpointServer();
            server.setName(prefix);
            server.setHostName(prefix);
            server.setIps(Collections.singletonList("10.7.0.1"));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            server.setVlinkState(VLinkState.CONNECTED);
            em.persist(server);
            EndpointVagent vagent = new EndpointVagent();
            vagent.setEndpointServer(server);
            // The agent has the same name as the first tool, which is the tool the assertions
            // expect in state OK.
            vagent.setAgent(new Agent(running, "1.0"));
            vagent.setStatus(EndpointVagentStatus.RUNNING);
            vagent.setToolsOverviewLastUpdated(System.currentTimeMillis());
            em.persist(vagent);
            return server.getId();
        });
        // The first and last names set in admin() are the ones the CSV header prints as
        // "Downloaded by: Overview Admin".
        AppUser admin = admin();

        // Called directly, so the test does not wait for the schedule.
        job.evaluate();
        // every server is paired with every tool: the query keeps this test's pairs
        String query = "{\"serverId\":" + serverId + ",\"toolId\":{\"$in\":[" + toolIds[0] + "," + toolIds[1] + "]}}";

        // Sorting ascending by tool name puts the "-a" tool at index 0 and the "-b" tool at index
        // 1.
        mvc.perform(get("/experimental/tools-overview").with(user(admin))
                        .param("query", query).param("sort", "managementToolName:asc"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.content[0].toolId").value(toolIds[0]))
                .andExpect(jsonPath("$.content[0].toolState").value("OK"))
                .andExpect(jsonPath("$.content[0].type").value("MANAGED"))
                .andExpect(jsonPath("$.content[1].toolId").value(toolIds[1]))
                .andExpect(jsonPath("$.content[1].toolState").value("MISSING"));

        String csv = mvc.perform(get("/experimental/tools-overview/toolsStatusReport").with(user(admin))
                        .param("query", query))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Six counts follow each tool name: the running tool has 1 in the first column ("Installed
        // and running"), and the missing tool has 1 in the third.
        assertThat(csv).contains("Downloaded by: Overview Admin", "Tool Name,Installed and running,",
                running + ",1,0,0,0,0,0", missing + ",0,0,1,0,0,0");
    }

    /**
     * Must be called inside a transaction, because em.persist needs one. It returns the id read
     * right after persist, and the caller uses that id to build the query.
     */
    private long tool(String name) {
        Tool tool = new Tool();
        tool.setName(name);
        tool.setIcon(new byte[] {1});
        tool.setCreatedOn(System.currentTimeMillis());
        em.persist(tool);
        return tool.getId();
    }

    /**
     * Persists an enabled admin in its own committed transaction and returns it, so it can be
     * passed to user() as the request principal.
     */
    private AppUser admin() {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("overview-" + UUID.randomUUID());
            u.setFirstName("Overview");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }
}
