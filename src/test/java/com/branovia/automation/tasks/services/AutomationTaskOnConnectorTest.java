/*
 * Drives a task from the REST API to a connector and back. A connector is registered and confirmed
 * through the vlink endpoints, a shell script and a task with one number parameter are created
 * over REST, and the task is run on the connector's endpoint. The long poll is then read,
 * answering JSON status requests with protobuf statuses, until a zip package carrying a run-script
 * command arrives. A test either runs that script locally and reports its exit code and output, or
 * reports that it could not be run, and then waits for the stored activity to finish. Every status
 * post takes the next sequence number from the seq field.
 */
package com.branovia.automation.tasks.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.es.communication.LongPollCommands;
import com.branovia.install.Installer;
import com.branovia.utils.test.utils.Condition;
import com.branovia.utils.test.utils.SleepUtils;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.config.VagentConfig;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

/**
 * An automation task run on a registered connector: its item reaches the connector over the long poll as a script to
 * run with the task's parameter value, and the connector's result is stored as the task activity's exit code, exit
 * status (by the codes the script lists) and output; a script the connector reports it could not run fails the item
 * with the connector's message.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskOnConnectorTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerComponent endpoints;
    /**
     * Status sequence numbers after registration, which uses 1. JUnit creates a new instance for
     * each test by default, so this starts at 10 in every test.
     */
    private long seq = 10;

    /**
     * Builds the protobuf status a connector sends: its guid, versions, host name, OS,
     * architecture and CPU count, stamped with the given sequence number.
     */
    private static VlinkProtocol.Status connectorStatus(String guid, String host, long seq) {
        return VlinkProtocol.Status.newBuilder().setSeqNumber(seq)
                .setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
                        .setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0")
                        .setHostDns(host).setOsver("Debian GNU/Linux 12").setOsArch("x86_64")))
                .setMachineState(VlinkProtocol.MachineState.newBuilder().setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(2)))
                .build();
    }

    /** The script command of a package sent to the connector. */
    private static VlinkProtocol.Command runScriptOf(byte[] pkg) throws Exception {
        // The package is a zip. Its commands/commands.bin entry holds a CommandSequence, and the
        // first command that carries a run script is returned. The method returns null when that
        // entry is missing or holds no run script.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("commands/commands.bin")) {
                    // a discovery file update goes with it once a discovery file has been uploaded
                    return VlinkProtocol.CommandSequence.parseFrom(zip.readAllBytes()).getCommandsList().stream()
                            .filter(VlinkProtocol.Command::hasRunScript).findFirst().orElse(null);
                }
            }
        }
        return null;
    }

    /** Registers a connector for the host and confirms it; returns its access token. */
    private String register(String guid, String host) throws Exception {
        // register2 answers with JSON holding the access token and the core server id.
        // confirmRegistration2 must come second, since it needs both values.
        JsonNode registration = new ObjectMapper().readTree(mvc.perform(post("/vlink/" + guid + "/register2")
                .content(connectorStatus(guid, host, 1).toByteArray())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        String token = registration.get("accessToken").asText();
        mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
                .content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
        return token;
    }

    /**
     * Creates a task of the shell script, whose one parameter (a number) takes the given value, and runs it on the
     * host's endpoint; returns the task's id.
     */
    private long runTask(String host, String script, String exitCodes, String count) throws Exception {
        RequestPostProcessor user = SignedInUsers.admin(tx, em);
        // The script and exit codes are placed into the JSON text unescaped, so they must not
        // contain double quotes or backslashes. The task references the script parameter's
        // generated id and gives it the count value.
        String created = mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + host + "\",\"type\":\"SH\",\"os\":[\"Linux\"],"
                        + "\"inlineScript\":\"" + script + "\",\"active\":true,\"exitCodes\":" + exitCodes
                        + ",\"parameters\":[{\"name\":\"count\",\"type\":\"NUMBER\",\"required\":true}]}"))
                .andReturn().getResponse().getContentAsString();
        long scriptId = ((Number) JsonPath.read(created, "$.id")).longValue();
        Number paramId = JsonPath.read(created, "$.parameters[0].id");
        long taskId = ((Number) JsonPath.read(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + host + "\",\"scriptId\":" + scriptId + ",\"exitCodes\":[],"
                        + "\"parameters\":[{\"scriptParamId\":" + paramId + ",\"name\":\"count\",\"type\":\"NUMBER\",\"value\":\"" + count + "\"}]}"))
                .andReturn().getResponse().getContentAsString(), "$.id")).longValue();
        // The query is JSON text nested inside a JSON string, so its quotes are escaped. For
        // example, endpoint id 7 becomes {\"id\":7} in the request body.
        String servers = "{\\\"id\\\":" + endpoints.findByHostname(host).getId() + "}";
        mvc.perform(post("/experimental/automation-activities/run").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"taskId\":" + taskId + ",\"query\":\"" + servers + "\"}")).andExpect(status().isOk());
        return taskId;
    }

    /** Takes commands from the long poll, answering status requests, until the script to run comes. */
    private VlinkProtocol.Command awaitScript(String guid, String token, String host) throws Exception {
        // Makes up to 10 polls. A body starting with '{' is a status request whose statusId is
        // echoed back with a fresh status, a non-empty body of any other kind is read as a
        // package, and an empty body is skipped.
        for (int i = 0; i < 10; i++) {
            byte[] body = LongPollCommands.next(guid, token);
            if (body.length > 0 && body[0] == '{') {
                String statusId = new ObjectMapper().readTree(body).path("statusId").asText();
                mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", token).param("statusId", statusId)
                        .content(connectorStatus(guid, host, ++seq).toByteArray())).andExpect(status().isOk());
            } else if (body.length > 0 && runScriptOf(body) != null) {
                return runScriptOf(body);
            }
        }
        throw new AssertionError("no script reached the connector");
    }

    private void report(String guid, String token, String host, VlinkProtocol.CommandStatus.Builder result) throws Exception {
        // The command result travels inside a regular status, using the next sequence number.
        mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(connectorStatus(guid, host, ++seq).toBuilder()
                .setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addCommandStatus(result)).build().toByteArray()))
                .andExpect(status().isOk());
    }

    /** The task's activity once its item has finished. */
    private AutomationTaskActivity finished(long taskId) {
        String query = "SELECT ata FROM AutomationTaskActivity ata JOIN FETCH ata.agentTaskItem WHERE ata.task.id = :t";
        // Each check reads the single activity in a new transaction, with its item fetched, so its
        // status is current and readable. getSingleResult holds because the run targets one
        // endpoint.
        Supplier<AutomationTaskActivity> stored = () -> tx.execute(t -> em.createQuery(query, AutomationTaskActivity.class)
                .setParameter("t", taskId).getSingleResult());
        new SleepUtils().sleepUntilConditionMet(new Condition() {
            @Override
            public boolean isMet() {
                return stored.get().getAgentTaskItem().getStatus().isFinished();
            }

            @Override
            public String failureMessage() {
                return "the task's item did not finish";
            }
        }, 10, 100);
        return stored.get();
    }

    @Test
    void aTaskRunReachesTheConnectorAndItsResultIsStored(@TempDir Path workDir) throws Exception {
        String guid = UUID.randomUUID().toString();
        String host = "task-agent-" + guid.substring(0, 8);
        String token = register(guid, host);
        // The script prints its arguments and exits with 3, which its exit codes list as a
        // success.
        long taskId = runTask(host, "echo hello from the task, $*; exit 3",
                "[{\"code\":3,\"description\":\"nothing to do\",\"success\":true}]", "42");
        VlinkProtocol.Command run = awaitScript(guid, token, host);

        // the connector runs the script it was sent and reports its result
        VagentConfig.ExternalRunnable runnable = run.getRunScript().getRunnable();
        for (VagentConfig.ExternalRunnable.File file : runnable.getFilesList()) {
            Files.write(workDir.resolve(file.getFilename()), file.getBuffer().toByteArray());
        }
        String line = "sh " + runnable.getCmdline().getFileToRun() + " " + runnable.getCmdline().getArgs();
        // Output is read to the end before waitFor, so the process cannot block on a full pipe,
        // and stderr is merged into the same stream.
        Process script = new ProcessBuilder("/bin/sh", "-c", line).directory(workDir.toFile()).redirectErrorStream(true).start();
        String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Reports the script's real exit code and output as a successful command whose runnable
        // ran, matched by command id and runnable UID.
        report(guid, token, host, VlinkProtocol.CommandStatus.newBuilder().setCommandId(run.getCommandId())
                .setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED).setRunnableResult(VlinkProtocol.RunnableResult.newBuilder()
                        .setUID(runnable.getUID()).setExitCode(script.waitFor()).setOutMsg(out).setRunState(VlinkProtocol.RunnableResult.RunState.RAN)));

        AutomationTaskActivity activity = finished(taskId);
        assertThat(activity.getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
        // the script lists its exit code 3 as a success
        assertThat(activity.getExitCode()).isEqualTo(3);
        assertThat(activity.getExitStatus()).isEqualTo(AutomationActivityExitStatus.SUCCESS);
        // The parameter reaches the script as the word count=42, and echo adds the trailing
        // newline.
        assertThat(activity.getOutput()).isEqualTo("hello from the task, count=42\n");
    }

    @Test
    void aScriptTheConnectorCannotRunFailsTheTaskRun() throws Exception {
        String guid = UUID.randomUUID().toString();
        String host = "task-agent-" + guid.substring(0, 8);
        String token = register(guid, host);
        long taskId = runTask(host, "echo never", "[]", "1");
        VlinkProtocol.Command run = awaitScript(guid, token, host);

        // A failed command whose runnable could not run. The public error message is expected to
        // become the item's error data.
        report(guid, token, host, VlinkProtocol.CommandStatus.newBuilder().setCommandId(run.getCommandId())
                .setStatus(VlinkProtocol.CommandStatus.Status.FAILED)
                .setError(VlinkProtocol.Error.newBuilder().setPublicMessage("no shell on the endpoint"))
                .setRunnableResult(VlinkProtocol.RunnableResult.newBuilder().setUID(run.getRunScript().getRunnable().getUID())
                        .setRunState(VlinkProtocol.RunnableResult.RunState.CANNOT_RUN).setOutMsg("no shell on the endpoint")));

        AutomationTaskActivity activity = finished(taskId);
        assertThat(activity.getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        assertThat(activity.getAgentTaskItem().getErrorData()).isEqualTo("no shell on the endpoint");
    }
}
