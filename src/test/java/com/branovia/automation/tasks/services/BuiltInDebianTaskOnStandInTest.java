/*
 * Runs tasks end to end on an agent started from AgentStandIn on this machine, which connects over
 * HTTP to the server on its random port. Each run starts a new agent under a unique host name,
 * posts the run for that agent's endpoint, polls the activity until its item finishes, and asserts
 * DONE with exit code 0 and a SUCCESS status before returning it. The agent is stopped in finally.
 * The tests then check the output: the readiness JSON of the built-in Debian task, and for the
 * System Status Linux user tasks, a status file copied to the given location or only the printed
 * status.
 */
package com.branovia.automation.tasks.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import stubs.agent.AgentStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The built-in Debian readiness task, run from automation-activities/run on a connector stand-in of this machine, runs
 * its shipped script, ends with its registered exit code and prints the readiness data a connector reports; a task a
 * user makes from a built-in script sends its Name=value words, an empty optional password among them and a
 * parameter without a value as an empty word. The server listens on a port of its own (no scan schedule is written on
 * this machine), an application context of its own, in a JVM of its own (the pom's second test run).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "bulkrun.update-scan.linux.cron-expression=")
@AutoConfigureMockMvc
class BuiltInDebianTaskOnStandInTest {

    /**
     * The random port the agent connects to. MockMvc calls the same application context directly.
     */
    @LocalServerPort
    private int port;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerComponent endpoints;

    /**
     * Finds the activity of one task on one server, with its item fetched in a new transaction.
     * getSingleResult needs exactly one such activity.
     */
    private AutomationTaskActivity activity(long taskId, long serverId) {
        return tx.execute(t -> em.createQuery("SELECT ata FROM AutomationTaskActivity ata JOIN FETCH ata.agentTaskItem i "
                        + "WHERE ata.task.id = :t AND i.vm.id = :s", AutomationTaskActivity.class)
                .setParameter("t", taskId).setParameter("s", serverId).getSingleResult());
    }

    /** Runs the task on a new connector stand-in of this machine, named by the prefix, and returns its finished activity. */
    private AutomationTaskActivity runOnStandIn(Path dir, String hostPrefix, long taskId) throws Exception {
        // The random suffix gives each run a new endpoint. findByHostname relies on start() having
        // registered the agent by then.
        String host = hostPrefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        AgentStandIn agent = new AgentStandIn("http://127.0.0.1:" + port, dir.toFile(), host);
        try {
            agent.start();
            long serverId = endpoints.findByHostname(host).getId();
            mvc.perform(post("/experimental/automation-activities/run").with(csrf()).with(SignedInUsers.admin(tx, em))
                    .contentType(MediaType.APPLICATION_JSON).content("{\"taskId\":" + taskId + ",\"query\":\"{\\\"id\\\":" + serverId + "}\"}"))
                    .andExpect(status().isOk());
            // Polls at most 600 times, 100 ms apart, which is about a minute. The status is
            // asserted after the loop, so a run that never finishes fails as a status mismatch.
            for (int i = 0; i < 600 && !activity(taskId, serverId).getAgentTaskItem().getStatus().isFinished(); i++) {
                Thread.sleep(100);
            }
            AutomationTaskActivity activity = activity(taskId, serverId);
            assertThat(activity.getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
            assertThat(activity.getExitCode()).isZero();
            assertThat(activity.getExitStatus()).isEqualTo(AutomationActivityExitStatus.SUCCESS);
            return activity;
        } finally {
            agent.stop();
        }
    }

    @Test
    void theDebianReadinessTaskRunsItsScriptOnTheEndpoint(@TempDir Path dir) throws Exception {
        // The built-in task is looked up by its exact name.
        long taskId = tx.execute(t -> em.createQuery("SELECT t.id FROM AutomationTask t WHERE t.name = :n", Long.class)
                .setParameter("n", "Endpoint readiness for Debian endpoint").getSingleResult());
        AutomationTaskActivity activity = runOnStandIn(dir, "debian", taskId);
        // Unknown properties are ignored, so extra fields in the output do not fail parsing.
        PatchingReadinessDto readiness = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(activity.getOutput(), PatchingReadinessDto.class);
        assertThat(readiness.getStatus()).isEqualTo(PatchingReadinessDto.Status.OK);
        // Every repository must be enabled and have an id containing "/".
        assertThat(readiness.getRepositories()).isNotEmpty().allMatch(r -> r.getEnabled() && r.getRepoId().contains("/"));
    }

    /** Makes a user's task on "System Status Linux" over REST with these values; a parameter not named goes without a value. */
    private long systemStatusTask(Map<String, String> values) throws Exception {
        String script = mvc.perform(get("/experimental/automation-scripts/metadata").with(SignedInUsers.admin(tx, em)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        List<Map<String, Object>> params = JsonPath.read(script, "$[?(@.name == 'System Status Linux')].parameters[*]");
        // A HashMap is used because a parameter missing from values gets a null value, which
        // Map.of rejects. Every parameter is sent as not required.
        List<Map<String, Object>> parameters = params.stream().map(p -> {
            Map<String, Object> parameter = new HashMap<>(Map.of("scriptParamId", p.get("id"), "name", p.get("name"),
                    "type", p.get("type"), "required", false));
            parameter.put("value", values.get(p.get("name")));
            return parameter;
        }).collect(Collectors.toList());
        // The JSONPath filter returns a list, and the first id in it is the System Status Linux
        // script's id.
        String task = new ObjectMapper().writeValueAsString(Map.of("name", "status-" + UUID.randomUUID(), "parameters", parameters,
                "scriptId", JsonPath.<List<Integer>>read(script, "$[?(@.name == 'System Status Linux')].id").get(0),
                "timeOutSec", 120, "exitCodes", List.of()));
        return ((Number) JsonPath.read(mvc.perform(post("/experimental/automation-tasks").with(csrf())
                        .with(SignedInUsers.admin(tx, em)).contentType(MediaType.APPLICATION_JSON).content(task))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }

    @Test
    void aUserTaskOnTheSystemStatusScriptCopiesTheStatusToItsLocation(@TempDir Path dir) throws Exception {
        Path location = dir.resolve("status");
        // Username and Password are given as empty strings, while Location points to a directory
        // inside the test's temp dir.
        long taskId = systemStatusTask(Map.of("Location", location.toString(), "Username", "", "Password", ""));
        runOnStandIn(dir, "status", taskId);
        try (Stream<Path> files = Files.list(location)) {
            // Exactly one file must be copied, and its name must start with system_status_.
            assertThat(files.map(f -> f.getFileName().toString())).singleElement().asString().startsWith("system_status_");
        }
    }

    @Test
    void aUserTaskOnTheSystemStatusScriptWithNoValuesOnlyPrintsTheStatus(@TempDir Path dir) throws Exception {
        AutomationTaskActivity activity = runOnStandIn(dir, "status", systemStatusTask(Map.of()));
        // With no values, the script prints the host status and copies nothing.
        assertThat(activity.getOutput()).contains("Host: ").doesNotContain("Status copied");
    }
}
