/*
 * Registers a simulated connector over the vlink endpoints, uploads a VAI built by VaiPackages,
 * creates a management service for its tool and deploys it to the connector's server as the system
 * user. It then polls the connector's long poll, answering JSON status requests, until a zip
 * package arrives. configOf takes the agent configuration from that package's command sequence,
 * but only when the service script is also in the payload. The test checks the log level and
 * monitors, and always removes the uploaded VAI file afterwards.
 */
package com.branovia.core.activities.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.config.Config.BasicConfigFile;
import com.branovia.config.Monitors.Monitor;
import com.branovia.core.agents.VaiPackages;
import com.branovia.es.communication.LongPollCommands;
import com.branovia.event.AsyncContext;
import com.branovia.install.Installer;
import com.branovia.model.AgentPackage;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A management service deployed to a registered connector reaches it over the long poll as one package: the service's
 * files with the commands to install it and to give it its configuration, built from the shipped agent configuration
 * with the service's log level and throttling.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ManagementServiceDeploymentOnConnectorTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerComponent endpoints;
    @Autowired
    private ManagementServiceDeploymentService deploymentService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private BranoviaProperties branoviaProperties;

    @Test
    void theServiceAndItsConfigurationReachTheConnector() throws Exception {
        // The guid identifies the connector; its first eight characters name both the tool and the
        // host DNS, which is how the server is found later by hostname.
        String guid = UUID.randomUUID().toString();
        String tool = "deployed-" + guid.substring(0, 8);
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // These serialized Status bytes are sent both as the registration body and as every status
        // reply below.
        byte[] status = VlinkProtocol.Status.newBuilder().setSeqNumber(1)
                .setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
                        .setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0")
                        .setHostDns(tool).setOsver("Debian GNU/Linux 12").setOsArch("x86_64"))).build().toByteArray();
        // register2 answers JSON with accessToken and coreid; confirmRegistration2 sends the
        // coreid back under that token.
        JsonNode registration = new ObjectMapper().readTree(mvc.perform(post("/vlink/" + guid + "/register2").content(status))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        String token = registration.get("accessToken").asText();
        mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
                .content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());

        // The packages directory must exist before the upload can store the file there.
        Files.createDirectories(Path.of(branoviaProperties.getAgentPackagesPath()));
        mvc.perform(multipart("/experimental/vais").file(new MockMultipartFile("file", tool + "-1.0.vai", null, vai(tool))).with(admin).with(csrf()))
                .andExpect(status().isCreated());
        try {
            // The upload creates a Tool row with the tool's name; its id and version 1.0 define
            // the management service.
            long toolId = tx.execute(t -> em.createQuery("select t.id from Tool t where t.name = :name", Long.class)
                    .setParameter("name", tool).getSingleResult());
            long packageId = new ObjectMapper().readTree(mvc.perform(post("/experimental/management-services").with(admin).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + tool + "\",\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\"}"))
                    .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asLong();
            // The connector registered with host DNS equal to tool, so that hostname finds its
            // server.
            long serverId = endpoints.findByHostname(tool).getId();
            // The filter selects that one server by id; the package is loaded in a transaction and
            // deployed under runAsSystemUser.
            asyncContext.runAsSystemUser(() -> deploymentService.deploy(new Filter("{\"id\":{\"$in\":[\"" + serverId + "\"]}}"),
                    tx.execute(t -> em.find(AgentPackage.class, packageId))));

            BasicConfigFile config = null;
            // At most six polls: a body starting with '{' is a JSON request whose statusId is
            // answered with a status post, any other non-empty body is taken as the zip package,
            // and empty bodies are skipped.
            for (int i = 0; i < 6 && config == null; i++) {
                byte[] body = LongPollCommands.next(guid, token);
                if (body.length > 0 && body[0] == '{') {
                    String statusId = new ObjectMapper().readTree(body).path("statusId").asText();
                    mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", token).param("statusId", statusId).content(status));
                } else if (body.length > 0) {
                    config = configOf(body, tool);
                }
            }
            assertThat(config).as("no package reached the connector").isNotNull();
            // the service's own log level and CPU cap replace the shipped defaults
            assertThat(config.getLogConfigEx().getLevel()).isEqualTo("ERROR");
            // Monitors come in order, process exit then throttler, so index 1 is the throttler
            // whose CPU cap is checked.
            assertThat(config.getVagentMonitors().getMonitorList()).extracting(Monitor::getType).extracting(Enum::name)
                    .containsExactly("PROCESS_EXIT_MONITOR", "THROTTLER");
            assertThat(config.getVagentMonitors().getMonitor(1).getThrottler().getMaxCpuPercent()).isEqualTo(30);
        } finally {
            // Runs even when an assertion fails, so the uploaded file does not stay in the
            // packages directory.
            Files.deleteIfExists(Path.of(branoviaProperties.getAgentPackagesPath()).resolve(tool + "-1.0.vai"));
        }
    }

    /** The configuration the package gives the service, once it also holds the service's files. */
    private static BasicConfigFile configOf(byte[] pkg, String tool) throws Exception {
        // Stays null unless commands/commands.bin holds an update-config command; with several,
        // the last one wins.
        BasicConfigFile config = null;
        boolean payload = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Set once the zip holds payload/<tool>.sh; without it the method returns null and
                // the polling loop goes on.
                payload |= entry.getName().equals("payload/" + tool + ".sh");
                if (entry.getName().equals("commands/commands.bin")) {
                    for (VlinkProtocol.Command command : VlinkProtocol.CommandSequence.parseFrom(zip.readAllBytes()).getCommandsList()) {
                        if (command.hasUpdateConfig()) {
                            config = command.getUpdateConfig().getVagentConfigUpdate().getConfig().getVagentConfig();
                        }
                    }
                }
            }
        }
        return payload ? config : null;
    }

    private static byte[] vai(String tool) throws Exception {
        // Builds a VAI named tool-1.0 for version 1.0 with a single script tool.sh, whose name
        // matches the payload entry configOf looks for.
        return VaiPackages.vai(tool + "-1.0", tool, "1.0", "osFamily: \"linux\" osName: \"ALL\"", tool + ".sh", "echo running\n");
    }
}
