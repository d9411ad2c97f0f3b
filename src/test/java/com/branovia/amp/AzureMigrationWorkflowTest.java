package com.branovia.amp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.amp.poll.AzureConnectivityTestJob;
import com.branovia.amp.poll.AzureProjectPullLauncher;
import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agents.VaiPackages;
import com.branovia.core.agents.services.VaiJob;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.communication.LoopbackChannel;
import com.branovia.event.AsyncContext;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.PolicyRule;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.azure.AzureStandIn;
import stubs.vcenter.VCenterStandIn;
import stubs.winrm.WinRmStandIn;

/**
 * The Azure migration wizard signs the user in to Azure by a device code (against the Azure
 * stand-in), AzureConnectivityTestJob tests the connection when the proxy changes and on its
 * schedule, and AzureAuthRefreshJob renews the tenant tokens before they expire. A run on a pulled
 * project pushes the agent to its machines (the vCenter stand-in's VMs) through their drivers: each gets the connector
 * (the installer stand-in starts stubs/agent there, which registers) and then the agent over the connector channel.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AzureMigrationWorkflowTest {

    private static final String AMP = "/experimental/amp/workflows/";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AzureTenantTokenRepository tokens;
    @Autowired
    private AzureMigrationWorkflowRepository workflows;
    @Autowired
    private AzureMigrationVmRepository migrationVms;
    @Autowired
    private AzureAuthRefreshJob refreshJob;
    @Autowired
    private AzureConnectivityTestJob connectivityJob;
    @Autowired
    private AzureProjectPullLauncher pullLauncher;
    @Autowired
    private ApplicationEventPublisher events;
    @Autowired
    private AzureMigrationWorkflowService workflowService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private EndpointServerService endpoints;
    @Autowired
    private PolicyRuleService policyRules;
    @Autowired
    private BranoviaAgentPackageService connectorPackages;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private VaiJob vaiJob;
    @Autowired
    private AccountPolicyRuleService accountRules;
    @Autowired
    private ConfigurationService configurations;
    @Value("${agent.packages.path}")
    private Path packages;
    @Value("${azure.login.url}")
    private URI azureUrl;

    private RequestPostProcessor user;

    private String read(String path, String jsonPath) throws Exception {
        return String.valueOf((Object) JsonPath.read(mvc.perform(get(path).with(user)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), jsonPath));
    }

    /** Waits (up to 20 s) until the wizard reports the given sign-in status. */
    private void awaitStatus(long workflow, String expected) throws Exception {
        String status = null;
        for (int i = 0; i < 100 && !expected.equals(status); i++) {
            Thread.sleep(200);
            status = read(AMP + workflow + "/azure-auth-status", "$.status");
        }
        assertThat(status).isEqualTo(expected);
    }

    private void proxy(long workflow, String body, int expected) throws Exception {
        mvc.perform(post(AMP + workflow + "/azure-config-connection").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().is(expected));
    }

    private List<Long> tokenExpiries(long workflow) {
        return tx.execute(t -> tokens.findByWorkflowId(workflow).stream().map(k -> k.getExpiresAt().getTime()).collect(Collectors.toList()));
    }

    private void expireTokensIn(long workflow, long millis) {
        tx.executeWithoutResult(t -> tokens.findByWorkflowId(workflow).forEach(k -> k.setExpiresAt(new Date(System.currentTimeMillis() + millis))));
    }

    @Test
    void userSignsInByDeviceCodeTheConnectionIsTestedAndTokensAreRefreshed() throws Exception {
        user = SignedInUsers.admin(tx, em);
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort(), "tenant-a", "tenant-b");
        try {
            long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
            // a code an earlier stand-in gave is unknown to this one, and it is reachable
            tx.executeWithoutResult(t -> {
                workflows.getOne(workflow).setAzureAuthUserCode(null);
                workflows.getOne(workflow).setAzureNetworkStatusAndMessage(null, null);
            });
            // only a plain http proxy is taken
            proxy(workflow, "{\"url\":\"https://proxy.test:3128\",\"useForAgents\":false}", 400);

            mvc.perform(post(AMP + workflow + "/azure-wizard-entered").with(csrf()).with(user)).andExpect(status().isOk());
            mvc.perform(post(AMP + workflow + "/before-azure-auth-page/i1").with(csrf()).with(user)).andExpect(status().isOk());
            String location = mvc.perform(get(AMP + workflow + "/azure-auth-page/i1").with(user))
                    .andExpect(status().isFound()).andReturn().getResponse().getHeader("Location");
            Matcher code = Pattern.compile("azureDeviceAuth\\.html\\?code=(\\w+)&verificationUrl=(.*)").matcher(location);
            assertThat(code.find()).isTrue();
            assertThat(code.group(2)).isEqualTo(azureUrl.toString().replaceAll("/$", "") + "/common/oauth2/deviceauth");
            awaitStatus(workflow, "PENDING_CONSENT");

            // the user enters the code on Azure's page; the poll gets the tokens of both tenants
            assertThat(azure.enterUserCode(code.group(1), "ann@example.test")).isTrue();
            awaitStatus(workflow, "AUTHENTICATED");
            assertThat(read(AMP + workflow + "/azure-auth-status", "$.loggedInUsername")).isEqualTo("ann@example.test");
            assertThat(tx.<List<String>>execute(t -> tokens.findByWorkflowId(workflow).stream().map(AzureTenantToken::getTenantId)
                    .sorted().collect(Collectors.toList()))).containsExactly("tenant-a", "tenant-b");

            // a proxy that does not answer makes Azure unreachable, until the proxy is taken away again
            proxy(workflow, "{\"url\":\"http://127.0.0.1:9\",\"useForAgents\":true}", 200);
            awaitStatus(workflow, "AZURE_UNREACHABLE");
            proxy(workflow, "", 200);
            awaitStatus(workflow, "AUTHENTICATED");

            // tokens about to expire are renewed
            expireTokensIn(workflow, 10_000);
            refreshJob.refreshTokenIfNeeded();
            assertThat(tokenExpiries(workflow)).hasSize(2).allMatch(e -> e > System.currentTimeMillis() + 1_800_000);
        } finally {
            azure.stop();
        }

        // Azure cannot be reached: an expired token is dropped and the user has to sign in again
        long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
        expireTokensIn(workflow, -1_000);
        refreshJob.refreshTokenIfNeeded();
        assertThat(tokenExpiries(workflow)).isEmpty();
        assertThat(read(AMP + workflow + "/azure-auth-status", "$.status")).isEqualTo("NEW_LOGIN_REQUIRED");

        // with the feature on, the periodic connectivity check finds Azure unreachable
        Object service = AopTestUtils.getUltimateTargetObject(workflowService);
        ReflectionTestUtils.setField(service, "featureEnabled", "true");
        try {
            connectivityJob.checkAzureConnectivity();
            awaitStatus(workflow, "AZURE_UNREACHABLE");
        } finally {
            ReflectionTestUtils.setField(service, "featureEnabled", "false");
        }
    }

    @Test
    void theStatusShowsTheAzureProxyPasswordIsSetWhenAgentsDoNotUseTheProxy() throws Exception {
        user = SignedInUsers.admin(tx, em);
        long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
        try {
            proxy(workflow, "{\"url\":\"http://127.0.0.1:9\",\"username\":\"p\",\"password\":\"secret\",\"useForAgents\":false}", 200);
            assertThat(read(AMP + workflow + "/azure-auth-status", "$.azureProxySettings.password"))
                    .isEqualTo("_        _");
        } finally {
            proxy(workflow, "", 200);
        }
    }

    /**
     * A pull asked for in a transaction that rolls back, or that the executor refuses once the transaction has committed, leaves
     * the workflow free: the user's next reload starts a pull.
     */
    @Test
    void aReloadStartsAPullAfterOneWasRolledBackOrRefused() throws Exception {
        user = SignedInUsers.admin(tx, em);
        long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
        Object launcher = AopTestUtils.getUltimateTargetObject(pullLauncher);
        Object executor = ReflectionTestUtils.getField(launcher, "executor");
        List<Runnable> submitted = new ArrayList<>();
        try {
            tx.executeWithoutResult(t -> {
                events.publishEvent(new ReadyToPollProjectsEvent(this, workflow));
                t.setRollbackOnly();
            });
            ReflectionTestUtils.setField(launcher, "executor", (TaskExecutor) task -> {
                throw new TaskRejectedException("refused");
            });
            tx.executeWithoutResult(t -> events.publishEvent(new ReadyToPollProjectsEvent(this, workflow)));

            ReflectionTestUtils.setField(launcher, "executor", (TaskExecutor) submitted::add);
            mvc.perform(post(AMP + workflow + "/reload-projects").with(csrf()).with(user)).andExpect(status().isOk());
            assertThat(submitted).hasSize(1);
        } finally {
            ReflectionTestUtils.setField(launcher, "executor", executor);
            // the submitted pull runs, which frees the workflow for the other tests
            submitted.forEach(Runnable::run);
        }
    }

    /**
     * A tool's package (VAI) in the packages folder, where the VAI job finds it: written whole under another name first, as
     * the job (on its schedule too) drops a package it reads half-written as broken, file and all.
     */
    private void vai(String tool, String version, String os, String run) throws Exception {
        Files.createDirectories(packages);
        Path written = Files.write(packages.resolve(tool + "-" + os + "-" + run + ".written"),
                VaiPackages.vai(tool + "-" + os + "-" + run, tool, version, "osFamily: \"" + os + "\""));
        Files.move(written, packages.resolve(tool + "-" + os + "-" + run + ".vai"), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Starts a run with the accounts and waits (up to 2 min) until it has finished; returns its progress. */
    private String run(long workflow, String projectId, String groupId, String linuxUser, String linuxPassword) throws Exception {
        mvc.perform(post(AMP + workflow + "/current-run").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"selectedProjectId\":" + projectId + ",\"selectedGroupIds\":[" + groupId + "],\"windowsUsername\":\"smbendpoint\","
                        + "\"windowsPassword\":\"smbendpoint\",\"linuxUsername\":\"" + linuxUser + "\",\"linuxPassword\":\"" + linuxPassword + "\"}"))
                .andExpect(status().isOk());
        for (int i = 0; i < 600 && !read(AMP + workflow + "/current-run", "$.status").equals("FINISHED"); i++) {
            Thread.sleep(200);
        }
        return mvc.perform(get(AMP + workflow + "/current-run").with(user)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void aRunOnTheSelectedProjectPushesTheAgentThroughTheMachinesDrivers(@TempDir Path temp) throws Exception {
        user = SignedInUsers.admin(tx, em);
        String run = UUID.randomUUID().toString().substring(0, 8);
        String lin = UUID.randomUUID().toString();
        String win = UUID.randomUUID().toString();
        String gst = UUID.randomUUID().toString();
        File drive = new File(System.getenv().getOrDefault("SMB_TEST_SHARE_PATH", "/tmp/smbendpoint/C"));
        SystemConfig conf = SystemConfig.getInstance();
        List<Long> connectorRules = new ArrayList<>();
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort(), "tenant-" + run);
        WinRmStandIn winRm = new WinRmStandIn(0, drive, "smbendpoint", "smbendpoint");
        // the connectors the installer starts on the machines reach the server here; they end when it closes
        HttpServer channel = LoopbackChannel.serve(mvc);
        // the machines share one host name and address (this machine's), which the endpoint merge job (on its schedule) takes
        // for one machine: it stays off during the run
        configurations.saveOrUpdate("schedulers.endpoint.re-merge.enabled", "false");
        try (VCenterStandIn vcenter = new VCenterStandIn(0, "branovia", "branovia", "guest", "guest", temp)) {
            azure.addSubscription("sub-" + run, "tenant-" + run);
            azure.addMigrateProject("sub-" + run, "rg-" + run, "move-" + run);
            azure.addMigrateMachine("sub-" + run, "move-" + run, "lin-" + run, "Ubuntu Linux (64-bit)", lin, "127.0.0.1", "wave");
            azure.addMigrateMachine("sub-" + run, "move-" + run, "win-" + run, "Microsoft Windows Server 2019 (64-bit)", win, "127.0.0.1", "wave");
            azure.addMigrateMachine("sub-" + run, "move-" + run, "gst-" + run, "Ubuntu Linux (64-bit)", gst, "127.0.0.1", "guests");
            String esx = vcenter.addHost("esx-" + run);
            vcenter.addVm("lin-" + run, lin, "Ubuntu Linux (64-bit)", "localhost", "127.0.0.1", esx);
            vcenter.addVm("win-" + run, win, "Microsoft Windows Server 2019 (64-bit)", "localhost", "127.0.0.1", esx);
            vcenter.addVm("gst-" + run, gst, "Ubuntu Linux (64-bit)", "localhost", "127.0.0.1", esx);
            conf.setOverrideValue("system.winrm.http-port", (Object) winRm.getPort());
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                conf.setOverrideValue("system.winrm.https-port", (Object) closed.getLocalPort());
            }
            conf.setOverrideValue("system.winrm.local-user-auth-theme", (Object) "Basic");
            Path bin = Files.createDirectories(temp.resolve("bin"));
            conf.setOverrideValue("system.bin-dir", bin.toString());
            // the installer starts the connector stand-in (stubs/agent) by this launch script, on this test's classes
            Path launcher = Files.writeString(temp.resolve("agent-stand-in.sh"), "exec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                    + "' -cp '" + System.getProperty("java.class.path") + "' stubs.agent.AgentStandIn \"$@\"\n");
            conf.setOverrideValue("system.vlink-install-command-arguments", "-standin=" + launcher);
            // the migration agent and the connector, with the connector's built-in package and rule (made once per connector
            // version, so the version is this run's own)
            for (String os : new String[] {"linux", "windows"}) {
                vai("msdep", "1.0", os, run);
                vai("vlink", "9.1." + Math.abs(run.hashCode() % 100000), os, run);
            }
            vaiJob.checkFolderChanges();
            for (int i = 0; i < 100 && tx.execute(t -> em.createQuery("select count(v) from Vai v where v.path like ?1", Long.class)
                    .setParameter(1, "%-" + run + ".vai").getSingleResult()) < 4; i++) {
                Thread.sleep(200);
            }
            asyncContext.runAsSystemUser(() -> {
                connectorPackages.createBuiltInIfNeverExisted();
                policyRules.createOrUpdateBuiltInIfNeverExisted();
            });

            // the workflow's vCenter account finds the machines, then the user signs in to Azure and the projects are pulled
            long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
            // an earlier run's sign-in code and accounts are not this run's (their account rule went with it): this run's
            // accounts get a rule of their own
            tx.executeWithoutResult(t -> {
                workflows.getOne(workflow).setAzureAuthUserCode(null);
                workflows.getOne(workflow).setWindowsCredentials(null);
                workflows.getOne(workflow).setLinuxCredentials(null);
            });
            mvc.perform(post(AMP + workflow + "/vcenter-account").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"hostname\":\"127.0.0.1:" + vcenter.getPort() + "\",\"username\":\"branovia\",\"password\":\"branovia\"}"))
                    .andExpect(status().isOk());
            for (int i = 0; i < 150 && (endpoints.readByInstanceUuid(lin) == null || endpoints.readByInstanceUuid(win) == null
                    || endpoints.readByInstanceUuid(gst) == null); i++) {
                Thread.sleep(200);
            }
            mvc.perform(post(AMP + workflow + "/before-azure-auth-page/r" + run).with(csrf()).with(user)).andExpect(status().isOk());
            Matcher code = Pattern.compile("code=(\\w+)").matcher(mvc.perform(get(AMP + workflow + "/azure-auth-page/r" + run).with(user))
                    .andReturn().getResponse().getHeader("Location"));
            assertThat(code.find() && azure.enterUserCode(code.group(1), "ann@example.test")).isTrue();
            String project = "$.value[?(@.name=='move-" + run + "')]";
            for (int i = 0; i < 100 && read(AMP + workflow + "/projects", project + ".id").equals("[]"); i++) {
                Thread.sleep(200);
            }
            String projectId = read(AMP + workflow + "/projects", project + ".id").replaceAll("\\D", "");
            String groupId = read(AMP + workflow + "/projects", project + ".groups[?(@.name=='wave')].id").replaceAll("\\D", "");
            String guestsId = read(AMP + workflow + "/projects", project + ".groups[?(@.name=='guests')].id").replaceAll("\\D", "");
            // the pull stores the project before it has matched the machines into their groups
            for (int i = 0; i < 100 && migrationVms.findByGroups(List.of(Long.valueOf(groupId), Long.valueOf(guestsId))).size() < 3; i++) {
                Thread.sleep(200);
            }

            // the connector installer (stubs/connectorinstaller) for the connector version the machines' rule names, whose
            // package gives the connector this test's channel as the server URL
            String[] version = new String[1];
            long[] connector = new long[1];
            asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> {
                AgentPackage agentPackage = policyRules.readBranoviaTopPriorityByCoreServerId(endpoints.readByInstanceUuid(lin).getCoreServerId()).getAgentPackage();
                version[0] = agentPackage.getAgent().getVersion();
                connector[0] = agentPackage.getId();
            }));
            tx.executeWithoutResult(t -> {
                List<AgentPackageProperty> properties = em.find(AgentPackage.class, connector[0]).getProperties();
                properties.removeIf(property -> property.getKey().equals("CORE_SERVER_URL"));
                properties.add(new AgentPackageProperty().setKey("CORE_SERVER_URL").setValue("http://127.0.0.1:" + channel.getAddress().getPort()));
            });
            connectorRules.addAll(tx.execute(t -> em.createQuery("select r.id from PolicyRule r where r.agentPackage.agent.name = 'vlink'", Long.class).getResultList()));
            for (String installer : new String[] {"vlink_installer_linux_x64_" + version[0] + ".sh", "vlink-win-x64-" + version[0] + ".exe"}) {
                Files.copy(Path.of("stubs/connectorinstaller/vlink_installer.sh"), bin.resolve(installer));
            }

            // a wrong Linux password: SSH and the guest login refuse it; the Windows-like machine gets the connector over SMB and
            // WinRM, which registers, and the migration agent
            String progress = run(workflow, projectId, groupId, "sshendpoint", "not-the-password");
            assertThat((Object) JsonPath.read(progress, "$.status")).isEqualTo("FINISHED");
            assertThat((Object) JsonPath.read(progress, "$.numFinished")).isEqualTo(1);
            assertThat((Object) JsonPath.read(progress, "$.numFailedBadCredentials")).isEqualTo(1);
            assertThat((Object) JsonPath.read(progress, "$.numFailed")).isEqualTo(1);

            // the right one: the Linux machine gets its connector over SSH as well, and both items finish
            progress = run(workflow, projectId, groupId, "sshendpoint", "sshendpoint");
            assertThat((Object) JsonPath.read(progress, "$.status")).isEqualTo("FINISHED");
            assertThat((Object) JsonPath.read(progress, "$.numFinished")).isEqualTo(2);
            assertThat((Object) JsonPath.read(progress, "$.numFailed")).isEqualTo(0);

            // an account SSH refuses and the VM's guest login takes: the connector comes over vSphere guest operations, its
            // channel folder named as the guest names it, and the item finishes
            progress = run(workflow, projectId, guestsId, "guest", "guest");
            assertThat((Object) JsonPath.read(progress, "$.numFinished")).isEqualTo(1);
            assertThat((Object) JsonPath.read(progress, "$.numFailed")).isEqualTo(0);
            assertThat(endpoints.readByInstanceUuid(gst).getChannelDir()).isEqualTo("/tmp/channel");
        } finally {
            configurations.saveOrUpdate("schedulers.endpoint.re-merge.enabled", "true");
            for (String setting : new String[] {"system.winrm.http-port", "system.winrm.https-port", "system.winrm.local-user-auth-theme", "system.bin-dir",
                    "system.vlink-install-command-arguments"}) {
                conf.removeOverrideValue(setting);
            }
            winRm.stop();
            azure.stop();
            channel.stop(0);
            // the connector's rule and the tools go again, as other tests know none
            tx.executeWithoutResult(t -> connectorRules.forEach(id -> em.remove(em.find(PolicyRule.class, id))));
            // so does the run's account rule on all servers: other tests assign accounts by rules of their own
            asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> em.createQuery(
                    "select r.id from AccountPolicyRule r where r.windowsCredentials.accountName like ?1", Long.class)
                    .setParameter(1, "AMP_move-" + run + "_%").getResultList().forEach(accountRules::delete)));
            for (String vai : new String[] {"msdep-linux-", "msdep-windows-", "vlink-linux-", "vlink-windows-"}) {
                Files.deleteIfExists(packages.resolve(vai + run + ".vai"));
            }
            vaiJob.checkFolderChanges();
        }
    }
}
