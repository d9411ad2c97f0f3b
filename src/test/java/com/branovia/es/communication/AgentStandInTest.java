package com.branovia.es.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.os.OsName;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;
import stubs.agent.AgentStandIn;

/**
 * Two connector stand-ins on this machine, each with its own host name, become two endpoints with this machine's
 * OS (Debian); a task's shell script run on one of them comes back with the script's own output and exit code.
 * The stand-ins reach the connector channel over loopback HTTP, whose requests go to the server's own handlers.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentStandInTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerComponent endpoints;

    /** Runs a task of the shell script with its parameter "count" set to 42 on the host's endpoint; returns the task's id. */
    private long runTask(String host, String script) throws Exception {
        RequestPostProcessor user = SignedInUsers.admin(tx, em);
        String created = mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + host + "\",\"type\":\"SH\",\"os\":[\"Linux\"],"
                        + "\"inlineScript\":\"" + script + "\",\"active\":true,\"exitCodes\":[],"
                        + "\"parameters\":[{\"name\":\"count\",\"type\":\"NUMBER\",\"required\":true}]}"))
                .andReturn().getResponse().getContentAsString();
        // The task must name the script parameter's id so that its value "42" is bound to that
        // parameter.
        Number paramId = JsonPath.read(created, "$.parameters[0].id");
        long taskId = ((Number) JsonPath.read(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + host + "\",\"scriptId\":" + JsonPath.read(created, "$.id")
                        + ",\"exitCodes\":[],\"parameters\":[{\"scriptParamId\":" + paramId + ",\"name\":\"count\",\"type\":\"NUMBER\",\"value\":\"42\"}]}"))
                .andReturn().getResponse().getContentAsString(), "$.id")).longValue();
        // The query is a JSON string nested inside the JSON body, hence the escaped quotes. For
        // endpoint id 7 the body reads {"taskId":T,"query":"{\"id\":7}"}.
        mvc.perform(post("/experimental/automation-activities/run").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"taskId\":" + taskId + ",\"query\":\"{\\\"id\\\":" + endpoints.findByHostname(host).getId() + "}\"}"))
                .andExpect(status().isOk());
        return taskId;
    }

    private AutomationTaskActivity activity(long taskId) {
        // JOIN FETCH loads the agent task item together with the activity, so getAgentTaskItem can
        // still be read after the transaction has ended.
        return tx.execute(t -> em.createQuery("SELECT ata FROM AutomationTaskActivity ata JOIN FETCH ata.agentTaskItem WHERE ata.task.id = :t",
                AutomationTaskActivity.class).setParameter("t", taskId).getSingleResult());
    }

    @Test
    void twoStandInsAreTwoDebianEndpointsAndRunATasksScript(@TempDir Path dir) throws Exception {
        // The class is not transactional, so endpoints persist between runs; the random suffix
        // keeps the host names, which all lookups go by, unique.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        HttpServer channel = LoopbackChannel.serve(mvc);
        String url = "http://127.0.0.1:" + channel.getAddress().getPort();
        AgentStandIn first = new AgentStandIn(url, dir.resolve("a").toFile(), "stand-in-a-" + suffix);
        AgentStandIn second = new AgentStandIn(url, dir.resolve("b").toFile(), "stand-in-b-" + suffix);
        try {
            first.start();
            second.start();
            assertThat(endpoints.findByHostname("stand-in-a-" + suffix).getOsName()).isEqualTo(OsName.LINUX_DEBIAN_12);
            assertThat(endpoints.findByHostname("stand-in-b-" + suffix).getOsName()).isEqualTo(OsName.LINUX_DEBIAN_12);

            // Given the parameter count=42, "echo printed $*" prints "printed count=42", so the
            // expected output shows how the parameter reaches the script.
            long taskId = runTask("stand-in-a-" + suffix, "echo printed $*");
            // Waits up to 300 polls of 100 ms, about 30 seconds; on timeout the status assertion
            // below reports the failure.
            for (int i = 0; i < 300 && !activity(taskId).getAgentTaskItem().getStatus().isFinished(); i++) {
                Thread.sleep(100);
            }
            AutomationTaskActivity activity = activity(taskId);
            // The loop stops on any finished status; only DONE passes here.
            assertThat(activity.getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
            assertThat(activity.getExitCode()).isZero();
            assertThat(activity.getOutput()).isEqualTo("printed count=42\n");
        } finally {
            first.stop();
            second.stop();
            channel.stop(0);
        }
    }
}
