package com.branovia.management.discovery.wsus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.config.VagentConfig;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.services.TagService;
import com.branovia.es.communication.LongPollCommands;
import com.branovia.event.AsyncContext;
import com.branovia.install.Installer;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.TagSource;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.vlink.VlinkProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

import stubs.wsus.WsusStandIn;

/**
 * A WSUS discovery source made through the REST API on a connected WSUS host has the host's
 * connector run its WSUS script; the connector (played here over the connector channel) answers
 * with the result file of the WSUS stand-in, and the computers WSUS holds become endpoints; the host is
 * kept as the WSUS master, with the replica WSUS reports below it. A host
 * that is no connected endpoint and a second WSUS source are refused. A later pass gives the
 * computers' endpoints their groups' tags; a smart group for patching gets a WSUS group; removing
 * the source takes its host out of the "WSUS Server" smart group. A computer moved to another
 * WSUS group (by its endpoint's group tags) is moved on WSUS by the group operation the server
 * has the host's connector run, and the next pass finds it there.
 */
@SpringBootTest
@AutoConfigureMockMvc
class WsusDiscoveryTest {

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String guid = UUID.randomUUID().toString();
    private final String host = "wsus-" + run;
    private final Map<String, String> resultFiles = new HashMap<>();
    private final List<String> ran = new ArrayList<>();
    private long seq = 10;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private PgWsusServerService wsusServers;
    @Autowired
    private TransactionTemplate tx;
    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TagService tags;
    @PersistenceContext
    private EntityManager em;

    @Test
    void wsusSourceDiscoversTheComputersOfItsGroups() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        WsusStandIn wsus = new WsusStandIn();
        wsus.addGroup("Servers-" + run, null);
        wsus.addGroup("Web-" + run, "Servers-" + run);
        wsus.addComputer("ws-web-" + run + ".corp.test", "10.30.0.11", "Windows Server 2019 Datacenter", "Web-" + run);
        wsus.addComputer("ws-app-" + run + ".corp.test", "10.30.0.12", "Windows Server 2022 Standard", "Servers-" + run);
        String replicaUid = wsus.addReplica("ws-app-" + run + ".corp.test");
        String oldKb = "50" + (System.nanoTime() % 100000);
        String old = wsus.addUpdate("Cumulative update " + run + " (old)", "Security Updates", oldKb, null);
        wsus.addUpdate("Cumulative update " + run, "Security Updates", oldKb + "1", old);

        String token = register();
        mvc.perform(patch("/discovery-sources/v1/wsus/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"hostName\":\"no-such-" + run + "\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Could not find a proper connected endpoint"));
        String name = "wsus-source-" + run;
        mvc.perform(post("/discovery-sources/v1/wsus").with(admin).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"hostName\":\"" + host + "\"}")).andExpect(status().isCreated());
        try {
            mvc.perform(post("/discovery-sources/v1/wsus").with(admin).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"name\":\"" + name + "-2\",\"hostName\":\"" + host + "\"}"))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value("You can have only one WSUS discovery source. There is already one: " + name));

            serve(token, wsus, () -> !endpointServerService.findMatchByName("ws-web-" + run + ".corp.test").isEmpty()
                    && wsusServers.readByUid(replicaUid) != null);
            EndpointServer web = endpointServerService.findMatchByName("ws-web-" + run + ".corp.test").get(0);
            assertThat(web.getIps()).containsExactly("10.30.0.11");
            // the source's WSUS host is the master; the replica WSUS reports hangs below it on its matched endpoint
            PgWsusServer master = wsusServers.getWsusMaster();
            assertThat(master.getEndpointServer().getName()).isEqualTo(host);
            assertThat(master.getDiscoverySource().getName()).isEqualTo(name);
            PgWsusServer replica = wsusServers.readByUid(replicaUid);
            assertThat(replica.getParentWsus()).isEqualTo(master);
            assertThat(replica.getEndpointServer().getName()).isEqualTo("ws-app-" + run + ".corp.test");
            // the source's creation also brought the updates WSUS holds, the newer one superseding the older
            List<String> updates = tx.execute(t -> em.createQuery("select u.title from UpdatePatch u where u.title like :t", String.class)
                    .setParameter("t", "Cumulative update " + run + "%").getResultList());
            assertThat(updates).containsExactlyInAnyOrder("Cumulative update " + run + " (old)", "Cumulative update " + run);

            // the first pass stored the groups, the import gives them their smart groups; the next pass gives each
            // computer's endpoint its groups' tags, and the smart groups count them
            mvc.perform(get("/experimental/patch-governance/jobs/import-computer-groups/run").with(admin)).andExpect(status().isOk());
            long id = sourceId(admin, name);
            mvc.perform(patch("/discovery-sources/v1/deactivate/" + id).with(admin)).andExpect(status().isOk());
            mvc.perform(patch("/discovery-sources/v1/activate/" + id).with(admin)).andExpect(status().isOk());
            serve(token, wsus, () -> tags("ws-web-" + run + ".corp.test").contains("Web-" + run + " group")
                    && tags("ws-app-" + run + ".corp.test").contains("Servers-" + run + " group"));
            assertThat(tags("ws-web-" + run + ".corp.test")).containsExactly("Web-" + run + " group");
            assertThat(tags("ws-app-" + run + ".corp.test")).containsExactly("Servers-" + run + " group");
            mvc.perform(get("/experimental/patch-governance/computer-groups").with(admin).param("fetchEpStatus", "false")).andExpect(status().isOk())
                    .andExpect(jsonPath("$[?(@.name == 'Web-" + run + "')].computersCount").value(1))
                    .andExpect(jsonPath("$[?(@.name == 'Servers-" + run + "')].computersCount").value(1));

            // a smart group for patching made while the WSUS host patches gets its WSUS group, made on the WSUS host, and
            // the computer it takes goes into that group
            mvc.perform(post("/experimental/patch-governance/computer-groups").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"patch-" + run + "\",\"type\":\"GLOBAL\",\"forPatching\":true,"
                            + "\"filters\":[{\"key\":\"name\",\"values\":[[\"ws-web-" + run + "\"]]}]}")).andExpect(status().isCreated());
            serve(token, wsus, () -> ran.contains("./wsus-group-operations.ps1 create patch-" + run)
                    && groupsOf("ws-web-" + run + ".corp.test").contains("WSUS patch-" + run));
            assertThat(groupsOf("ws-web-" + run + ".corp.test")).contains("WSUS patch-" + run);
            assertThat(inWsusServerGroup()).isTrue();
        } finally {
            Long id = sourceId(admin, name);
            if (id != null) {
                mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
            }
        }
        assertThat(endpointServerService.findMatchByName("ws-web-" + run + ".corp.test")).isEmpty();
        assertThat(wsusServers.getWsusMaster()).isNull();
        // the source's removal takes its host out of the "WSUS Server" smart group
        for (int i = 0; i < 100 && inWsusServerGroup(); i++) {
            Thread.sleep(100);
        }
        assertThat(inWsusServerGroup()).isFalse();
    }

    /** The id of the discovery source of that name, null when there is none. */
    private Long sourceId(RequestPostProcessor admin, String name) throws Exception {
        return mapper.readTree(mvc.perform(get("/discovery-sources/v1").with(admin)).andReturn().getResponse().getContentAsString())
                .findParents("name").stream().filter(source -> name.equals(source.get("name").asText())).findFirst()
                .map(source -> source.get("id").asLong()).orElse(null);
    }

    private boolean inWsusServerGroup() {
        return tx.execute(t -> em.createQuery("select e from EndpointServer e where e.name = :n", EndpointServer.class).setParameter("n", host)
                .getSingleResult().hasAttribute(EndpointAttribute.groupAttr().setValue("WSUS Server")));
    }

    private List<String> groupsOf(String endpointName) {
        return tx.execute(t -> em.createQuery("select c from PgComputer c where c.endpointServer.name = :n", PgComputer.class)
                .setParameter("n", endpointName).getSingleResult().getGroups().stream().map(g -> g.getSource() + " " + g.getName())
                .collect(Collectors.toList()));
    }

    private List<String> tags(String endpointName) {
        return tx.execute(t -> em.createQuery("select t.name from EndpointServer e join e.tags t where e.name = :n", String.class)
                .setParameter("n", endpointName).getResultList());
    }

    @Test
    void movingAComputerToAnotherWsusGroupRunsTheGroupOperationOnWsus() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        WsusStandIn wsus = new WsusStandIn();
        wsus.addGroup("Servers-" + run, null);
        wsus.addGroup("Desktops-" + run, null);
        String moved = wsus.addComputer("ws-mv-" + run + ".corp.test", "10.30.1.11", "Windows Server 2019 Datacenter", "Servers-" + run);
        wsus.addComputer("ws-desk-" + run + ".corp.test", "10.30.1.12", "Windows 10 Enterprise", "Desktops-" + run);
        String token = register();
        String name = "wsus-move-" + run;
        mvc.perform(post("/discovery-sources/v1/wsus").with(admin).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"hostName\":\"" + host + "\"}")).andExpect(status().isCreated());
        try {
            serve(token, wsus, () -> !endpointServerService.findMatchByName("ws-mv-" + run + ".corp.test").isEmpty());
            long endpoint = endpointServerService.findMatchByName("ws-mv-" + run + ".corp.test").get(0).getId();
            // the second pass gives each WSUS group its smart group and tag
            DiscoverySourceMonitor<?> monitor = monitoringScheduler.getMonitorInstance(tx.execute(t -> em.createQuery(
                    "select s from WsusDiscoverySource s where s.name = :n", WsusDiscoverySource.class).setParameter("n", name).getSingleResult()));
            asyncContext.runAsSystemUser(() -> {
                monitor.init(() -> { });
                monitor.doMonitor();
            });
            serve(token, wsus, () -> tags.readBySourceAndName(TagSource.BRANOVIA, "Desktops-" + run + " group") != null);
            long desktops = tags.readBySourceAndName(TagSource.BRANOVIA, "Desktops-" + run + " group").getId();
            long servers = tags.readBySourceAndName(TagSource.BRANOVIA, "Servers-" + run + " group").getId();

            // the user moves the computer from Servers to Desktops by its endpoint's tags; the server has WSUS do it
            mvc.perform(patch("/experimental/servers/tags").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"endpoints\":[" + endpoint + "],\"tagsToAdd\":[" + desktops + "],\"tagsToRemove\":[" + servers + "]}"))
                    .andExpect(status().isOk());
            serve(token, wsus, () -> GroupStatus.READY == groupStatus(moved, "Desktops-" + run));
            assertThat(groupStatus(moved, "Desktops-" + run)).isEqualTo(GroupStatus.READY);
            // the next pass finds the computer in Desktops on WSUS: its endpoint keeps that group's tag
            int passes = count("wsus-get-update-summaries-per-computer.ps1");
            asyncContext.runAsSystemUser(monitor::doMonitor);
            serve(token, wsus, () -> count("wsus-get-update-summaries-per-computer.ps1") > passes);
            assertThat(tags("ws-mv-" + run + ".corp.test")).contains("Desktops-" + run + " group").doesNotContain("Servers-" + run + " group");
        } finally {
            Long id = sourceId(admin, name);
            if (id != null) {
                mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
            }
        }
    }

    /** The status of the computer (by its WSUS id) in the group of that name, null when it is not in it. */
    private GroupStatus groupStatus(String computerUid, String group) {
        return tx.execute(t -> em.createQuery("select s.status from ComputerToGroupStatus s where s.computer.uid = :c and s.group.name = :g",
                GroupStatus.class).setParameter("c", computerUid).setParameter("g", group).getResultStream().findFirst().orElse(null));
    }

    private int count(String script) {
        return (int) ran.stream().filter(line -> line.split("\\s+")[0].replaceFirst("^.*[/\\\\]", "").equals(script)).count();
    }

    private VlinkProtocol.Status connectorStatus() {
        return VlinkProtocol.Status.newBuilder().setSeqNumber(++seq)
                .setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
                        .setVlinkGuid(guid).setVlinkVersion("3.9.0.1200").setLoaderVersion("3.9.0.1200").setMacAddress("02:00:00:00:00:11")
                        .setHostDns(host).setOsver("Windows Server 2019 Datacenter").setOsArch("x86_64")))
                .setMachineState(VlinkProtocol.MachineState.newBuilder().setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(2)))
                .build();
    }

    /** Registers the WSUS host's connector and confirms it; returns its access token. */
    private String register() throws Exception {
        JsonNode registration = mapper.readTree(mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus().toByteArray()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        String token = registration.get("accessToken").asText();
        mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
                .content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
        return token;
    }

    /**
     * Plays the WSUS host's connector until done: answers status requests, runs the scripts of the
     * packages it is sent through the WSUS stand-in (an output the server asks for as a file is
     * reported as a result file) and uploads a result file when asked for it.
     */
    private void serve(String token, WsusStandIn wsus, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            byte[] body = LongPollCommands.next(guid, token);
            if (body.length > 0 && body[0] == '{') {
                JsonNode command = mapper.readTree(body);
                if ("getFile".equals(command.get("command").asText())) {
                    mvc.perform(post("/vlink/" + guid + command.get("uploadUrl").asText()).header("X-Access-Token", token)
                            .content(resultFiles.get(command.get("localFile").asText()))).andExpect(status().isOk());
                } else {
                    String statusId = command.path("statusId").asText(null);
                    mvc.perform(statusId == null ? post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(connectorStatus().toByteArray())
                            : post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(connectorStatus().toByteArray()).param("statusId", statusId))
                            .andExpect(status().isOk());
                }
            } else if (body.length > 0) {
                VlinkProtocol.CommandsStatus.Builder statuses = VlinkProtocol.CommandsStatus.newBuilder();
                VlinkProtocol.FileStatus.Builder files = VlinkProtocol.FileStatus.newBuilder();
                try (ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(body))) {
                    for (ZipEntry entry; (entry = pkg.getNextEntry()) != null; ) {
                        if (entry.getName().equals("commands/commands.bin")) {
                            for (VlinkProtocol.Command command : VlinkProtocol.CommandSequence.parseFrom(pkg.readAllBytes()).getCommandsList()) {
                                VlinkProtocol.CommandStatus.Builder done1 = VlinkProtocol.CommandStatus.newBuilder()
                                        .setCommandId(command.getCommandId()).setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED);
                                if (command.hasRunScript()) {
                                    VagentConfig.ExternalRunnable runnable = command.getRunScript().getRunnable();
                                    // the files sent with the script (a data file it reads among them), by name
                                    Map<String, String> scriptFiles = new HashMap<>();
                                    runnable.getFilesList().forEach(f -> scriptFiles.put(f.getFilename(), f.getBuffer().toStringUtf8()));
                                    // the file to run holds the command line that runs the task's script with its arguments
                                    String commandLine = scriptFiles.getOrDefault(runnable.getCmdline().getFileToRun(), runnable.getCmdline().getFileToRun());
                                    ran.add((commandLine + " " + runnable.getCmdline().getArgs()).trim());
                                    WsusStandIn.ScriptRun result = wsus.run(commandLine + " " + runnable.getCmdline().getArgs(), scriptFiles);
                                    boolean asFile = command.getRunScript().getReportAs() == VlinkProtocol.Command.RunScript.ReportAs.REPORT_AS_FILECMD;
                                    done1.setRunnableResult(VlinkProtocol.RunnableResult.newBuilder().setUID(runnable.getUID()).setExitCode(result.exitCode)
                                            .setOutMsg(asFile ? "" : result.output).setRunState(VlinkProtocol.RunnableResult.RunState.RAN));
                                    if (asFile) {
                                        String file = "output-" + resultFiles.size() + ".txt";
                                        resultFiles.put(file, result.output);
                                        files.addFile(VlinkProtocol.ResultFile.newBuilder().setCmdId(command.getCommandId()).setFileName(file));
                                    }
                                }
                                statuses.addCommandStatus(done1);
                            }
                        }
                    }
                }
                mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", token)
                        .content(connectorStatus().toBuilder().setCommandsStatus(statuses).setFiles(files).build().toByteArray()))
                        .andExpect(status().isOk());
            }
        }
    }
}
