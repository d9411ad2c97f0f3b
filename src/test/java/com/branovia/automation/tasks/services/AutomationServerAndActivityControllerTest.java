/*
 * Runs a task against two freshly persisted endpoint servers through the /experimental endpoints
 * and follows the resulting work items in the database. Servers are inserted directly in a
 * transaction, while the script and task are created over HTTP. The run request then records one
 * activity per server, and the test performs the dispatch step by hand: processable items are
 * marked queued and passed to the execution server service. After each step, statuses are read
 * back by JPQL over AutomationTaskActivity: queued after dispatch, finished after the cancel
 * request.
 */
package com.branovia.automation.tasks.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import com.branovia.SignedInUsers;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.server.AgentTaskItemDetacher;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The /experimental automation server endpoints list servers, run a task on them (its items reach the execution
 * server's queue) and cancel the run; an unknown task is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationServerAndActivityControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private ExecutionServerService executionServerService;
    @Autowired
    private AsyncContext asyncContext;

    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    /**
     * Persists a server with OK status, ON power state and a connected vlink, using a random core
     * server id, and returns its generated id for the $in query.
     */
    private long server(String name) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name);
            server.setCoreServerId(UUID.randomUUID().toString());
            server.setIps(Collections.singletonList("10.9.0.1"));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            server.setVlinkState(VLinkState.CONNECTED);
            em.persist(server);
            return server.getId();
        });
    }

    /**
     * Item ids of the activities recorded for a task. This query has no transaction of its own, so
     * it is called inside the transaction of the dispatch step. removeIf runs it once per
     * processable item.
     */
    private List<Long> items(long taskId) {
        return em.createQuery("SELECT ata.agentTaskItem.id FROM AutomationTaskActivity ata WHERE ata.task.id = :t", Long.class)
                .setParameter("t", taskId).getResultList();
    }

    /**
     * Runs in its own transaction so the test body can call it between HTTP requests.
     */
    private List<AgentTaskItemStatus> statuses(long taskId) {
        return tx.execute(t -> em.createQuery("SELECT ata.agentTaskItem.status FROM AutomationTaskActivity ata WHERE ata.task.id = :t",
                AgentTaskItemStatus.class).setParameter("t", taskId).getResultList());
    }

    @Test
    void serversAreListedAndTaskRunsAreQueuedAndCancelled() throws Exception {
        RequestPostProcessor user = admin();
        String name = "run-" + System.nanoTime();
        long a = server(name + "-a"), b = server(name + "-b");
        // The query document selects exactly the two new servers by id, so the listing total must
        // be 2.
        String servers = "{\"id\":{\"$in\":[" + a + "," + b + "]}}";
        mvc.perform(get("/experimental/automation-servers").param("query", servers).with(user))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2));

        // Script and task are made without a status check, because their ids are all the run
        // needs.
        long scriptId = ((Number) JsonPath.read(mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\",\"type\":\"SH\",\"os\":[\"Linux\"],"
                        + "\"inlineScript\":\"echo hi\",\"active\":true,\"exitCodes\":[],\"parameters\":[]}"))
                .andReturn().getResponse().getContentAsString(), "$.id")).longValue();
        long taskId = ((Number) JsonPath.read(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\",\"scriptId\":" + scriptId
                        + ",\"parameters\":[],\"exitCodes\":[]}"))
                .andReturn().getResponse().getContentAsString(), "$.id")).longValue();

        // The server query is embedded as a JSON string, so its quotes are escaped. For ids 1 and
        // 2 and task 5 this gives {"taskId":5,"query":"{\"id\":{\"$in\":[1,2]}}"}.
        String run = "{\"taskId\":%d,\"query\":\"" + servers.replace("\"", "\\\"") + "\"}";
        mvc.perform(post("/experimental/automation-activities/run").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(String.format(run, taskId)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.tasks[0].state").value("inprogress"));
        // One activity per selected server.
        assertThat(statuses(taskId)).hasSize(2);

        // as the dispatcher does, for this run's items (other tests' rows in the database are not this test's)
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> {
            // Items from other tests may also be processable, so the list is narrowed to this
            // task's items before counting.
            List<AgentTaskItem> processable = agentTaskItemService.findProcessableItems(10000);
            processable.removeIf(item -> !items(taskId).contains(item.getId()));
            assertThat(processable).hasSize(2);
            // Each item is marked queued, and a detached copy of the result is handed to the
            // execution server.
            processable.forEach(item -> executionServerService.execute(
                    AgentTaskItemDetacher.createDetached(agentTaskItemService.markAgentTaskItemAsQueued(item))));
        }));
        assertThat(statuses(taskId)).containsOnly(AgentTaskItemStatus.QUEUED);

        // The cancel query selects this task's activities by taskId; it is escaped once for Java
        // and once for the JSON string.
        mvc.perform(post("/experimental/automation-activities/cancel").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"query\":\"{\\\"taskId\\\":{\\\"$eq\\\":" + taskId + "}}\"}"))
                .andExpect(status().isOk());
        // Cancelling leaves every one of the run's items in a finished state.
        assertThat(statuses(taskId)).allMatch(AgentTaskItemStatus::isFinished);

        // Task id -1 refers to no task, so the run is refused.
        mvc.perform(post("/experimental/automation-activities/run").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(String.format(run, -1L)))
                .andExpect(status().is4xxClientError());
    }
}
