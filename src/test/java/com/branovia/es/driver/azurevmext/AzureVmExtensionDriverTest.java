package com.branovia.es.driver.azurevmext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.config.SystemConfig;
import com.branovia.event.AsyncContext;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.Command;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.InstallVlinkState;
import com.branovia.es.sm.RequestStateFactory;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.azure.AzureStandIn;

/**
 * The Azure VM extension driver installs the connector on a VM that a resource manager source
 * discovered: it puts a custom script extension that downloads the installer from the package's
 * server URL and runs it with the connector's command line (the Azure stand-in runs it with this
 * machine's shell in the test's folder), waits for it and removes it again.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AzureVmExtensionDriverTest {

    /**
     * Base 36 of the nano clock gives a short suffix for this run. It goes into the version, VM,
     * resource group and source names, so repeated runs against the same database never share a
     * name.
     */
    private final String run = Long.toString(System.nanoTime(), 36);

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private BaseVlinkStateFactory states;
    @Autowired
    private AzureCustomExtDriverRepository driver;
    @Autowired
    private AsyncContext asyncContext;
    @Value("${azure.management.url}")
    private URI azureUrl;

    @Test
    void installsTheConnectorThroughACustomScriptExtension(@TempDir Path temp) throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // The version is "9.8." plus the run's hash modulo 100000, which lies in -99999..99999;
        // Math.abs keeps it non-negative. The installer file written below carries this version,
        // so the driver must ask for exactly that file name.
        String version = "9.8." + Math.abs(run.hashCode() % 100000);
        String vm = "vmext-" + run;
        String group = "rg-ext-" + run;
        String sourceName = "arm-ext-" + run;

        // the connector installer in the bin folder, served under the binaries path of the package's server URL
        Path bin = Files.createDirectories(temp.resolve("bin"));
        // The installer is a shell script that writes its arguments to installed.txt in its
        // working directory; the final assertion reads that file back.
        Files.writeString(bin.resolve("vlink_installer_linux_x64_" + version + ".sh"), "echo \"installed with $*\" > installed.txt\n");
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // for the package's CORE_SERVER_URL.
        HttpServer binaries = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        binaries.createContext("/rest/rest-api/binaries/", ex -> {
            // The regex strips everything up to the last slash, so any request under the context
            // resolves to a file lying directly in bin.
            Path file = bin.resolve(ex.getRequestURI().getPath().replaceAll(".*/", ""));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file, and also an empty existing one, gives 404 with length -1 (no body);
            // otherwise the response is 200 with the exact byte count.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        binaries.start();
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort());
        azure.setExtensionWorkDir(temp.resolve("azure"));
        SystemConfig.getInstance().setOverrideValue("system.bin-dir", bin.toString());
        try {
            azure.addServicePrincipal("tenant-" + run, "ext-app", "ext-secret");
            azure.addSubscription("sub-ext-" + run, "tenant-" + run);
            // The endpoint that discovery creates for this VM gets the instance UUID group + "-" +
            // vm, as the polling below expects.
            azure.addVm("sub-ext-" + run, group, "westeurope", vm, "Linux", true, "10.5.0.4", null, null);
            mvc.perform(post("/discovery-sources/v1/azure-resource").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + sourceName + "\",\"tenantId\":\"tenant-" + run + "\",\"subscriptionId\":\"sub-ext-" + run
                            + "\",\"clientId\":\"ext-app\",\"clientSecret\":\"ext-secret\"}")).andExpect(status().isCreated());
            // Discovery runs asynchronously, so this polls up to 60 times at 500 ms (about 30 s).
            // If the endpoint never appears, readByInstanceUuid still returns null below, and
            // e.getDiscoverySource() then throws a NullPointerException.
            for (int i = 0; i < 60 && endpointServerService.readByInstanceUuid(group + "-" + vm) == null; i++) {
                Thread.sleep(500);
            }

            // The package is persisted in its own transaction. getSingleResult needs at least one
            // AppUser and takes the one with the lowest id as creator. The agent version ties the
            // package to the installer's file name.
            AgentPackage connectorPackage = tx.execute(t -> {
                AgentPackage p = new AgentPackage().setName("vlink " + run).setRevision("1").setAgent(new Agent("vlink", version))
                        .setCreateUser(em.createQuery("select u from AppUser u order by u.id", AppUser.class).setMaxResults(1).getSingleResult())
                        .setCreateDate(new Date()).setUpdateDate(new Date());
                List<AgentPackageProperty> properties = new ArrayList<>();
                // The value is the loopback server's root with a trailing slash, so a download
                // under rest/rest-api/binaries/ of it reaches the handler above.
                properties.add(new AgentPackageProperty().setKey("CORE_SERVER_URL").setValue("http://127.0.0.1:" + binaries.getAddress().getPort() + "/"));
                p.setProperties(properties);
                em.persist(p);
                return p;
            });
            EndpointServer endpoint = tx.execute(t -> {
                EndpointServer e = endpointServerService.readByInstanceUuid(group + "-" + vm);
                // Reads the discovery source while the transaction is open, so it is loaded before
                // the endpoint is used outside it.
                e.getDiscoverySource().getName();
                return e;
            });
            BaseVlinkState server = tx.execute(t -> states.createFrom(endpoint));
            AgentTask task = new AgentTask();
            task.setAction(AgentTaskAction.INSTALL_VLINK);
            AgentTaskItem item = new AgentTaskItem();
            item.setTask(task);
            item.setVm(endpoint);
            // The task and item are never persisted; the id is set by hand.
            item.setId(0L);
            item.setAgentPackage(connectorPackage);
            // The factory picks the state class for the item's task action; the cast throws
            // ClassCastException unless INSTALL_VLINK yields an InstallVlinkState.
            InstallVlinkState install = (InstallVlinkState) RequestStateFactory.create(server, new Command("install-" + run, item));
            install.preprocessCommand();

            // Both overloads append the result type, so every progress report is recorded
            // whichever overload the driver calls. containsExactly then demands exactly one
            // report, a Success.
            List<ResultTypeEnum> results = new ArrayList<>();
            CommandCallback callback = new CommandCallback() {
                public void commandProgress(RequestState commands, CommandResult result) {
                    results.add(result.getResult());
                }

                public void commandProgress(RequestState commands, CommandResult result, boolean batchComplete) {
                    results.add(result.getResult());
                }
            };
            // as the execution server's workers run it
            asyncContext.runAsSystemUser(() -> {
                try {
                    // Checked exceptions from execute are wrapped in IllegalStateException so the
                    // lambda itself throws none.
                    driver.getVLinkStrategy(server).execute(install, callback);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            assertThat(results).containsExactly(ResultTypeEnum.Success);
            // the installer ran on the VM with the connector's command line, in the extension's own folder
            List<Path> ran;
            // Files.list holds a directory handle, so it is closed by try-with-resources. Exactly
            // one folder means the extension ran once.
            try (Stream<Path> folders = Files.list(temp.resolve("azure").resolve(vm))) {
                ran = folders.collect(Collectors.toList());
            }
            assertThat(ran).hasSize(1);
            assertThat(ran.get(0).getFileName().toString()).startsWith("branovia");
            // The command line the installer received includes the endpoint's core server ID.
            assertThat(Files.readString(ran.get(0).resolve("installed.txt"))).startsWith("installed with ").contains(endpoint.getCoreServerId());
        } finally {
            SystemConfig.getInstance().removeOverrideValue("system.bin-dir");
            binaries.stop(0);
            azure.stop();
            // findParents("name") returns every object in the page with a name field, and only
            // those carrying this run's source name are deleted.
            JsonNode page = mapper.readTree(mvc.perform(get("/discovery-sources/v1").with(admin)).andReturn().getResponse().getContentAsString());
            for (JsonNode source : page.findParents("name")) {
                if (sourceName.equals(source.get("name").asText())) {
                    mvc.perform(delete("/discovery-sources/v1/" + source.get("id").asLong()).with(admin)).andExpect(status().isOk());
                }
            }
        }
    }
}
