/*
 * Runs the as-package alert job against the full Spring Boot context and a GreenMail SMTP server,
 * with the test playing a connector over its HTTP endpoints. A connector is registered whose
 * status lists two packages, and the package management job is run until it records them. The test
 * then backdates those records and runs the alert job twice on another thread, while serve()
 * answers the commands the job sends. Each run must mail one package with the uploaded logs
 * attached, and a third run must mail nothing new. The helpers share seq, which numbers every
 * status sent, and uploads, which counts getFile uploads.
 */
package com.branovia.worker.alertnotification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.es.communication.longpoll.LongPollServlet;
import com.branovia.install.Installer;
import com.branovia.management.as_package.management.entities.AsPackageManagementInfo;
import com.branovia.management.as_package.management.services.AsPackageManagementJob;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.packaging.Packaging;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vlink.VlinkProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each run of the alert job mails one unreported as-package agent with the logs its connector
 * uploads when asked over the channel, and marks it reported; with none left, a run mails nothing.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AlertNotificationManagerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AlertNotificationManager manager;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AsPackageManagementJob asPackageJob;
    @Autowired
    private BranoviaProperties properties;
    /**
     * Registration sends status number 1. Every later status increments this field first, so later
     * numbers run 11, 12 and so on, always above the registration's.
     */
    private long seq = 10;
    /**
     * Raised by serve() once per getFile upload. The run loop waits until it equals the run
     * number.
     */
    private int uploads;

    /**
     * Sets a setting whether or not it exists yet: it creates the setting when the lookup returns
     * null, and otherwise updates the found property's value.
     */
    private void set(SettingsKeys key, String value) {
        SProperty property = settingsService.getPropertyByKey(key);
        if (property == null) {
            settingsService.create(key, value);
        } else {
            settingsService.update(property.setValue(value));
        }
    }

    /**
     * Builds a connector status whose install section names the guid and host, and whose package
     * store holds two packages, <host>-a and <host>-b. The host name is how tracked() and
     * mailsFor() tell this test's data apart.
     */
    private static VlinkProtocol.Status connectorStatus(String guid, String host, long seq) {
        return VlinkProtocol.Status.newBuilder().setSeqNumber(seq)
                .setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
                        .setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0").setMacAddress("02:00:00:00:00:13")
                        .setHostDns(host).setOsver("Debian GNU/Linux 12").setOsArch("x86_64")))
                .setPackageManagerStatus(VlinkProtocol.PackageManagerStatus.newBuilder().setPackageStore(VlinkProtocol.PackageStore.newBuilder()
                        .setPackageCollection(Packaging.PackageCollection.newBuilder().addPackages(packaged(host + "-a")).addPackages(packaged(host + "-b")))))
                .build();
    }

    /**
     * A package entry whose config id, <name>.pkg, is the text the mails are checked for at the
     * end.
     */
    private static Packaging.PackageEntry packaged(String name) {
        return Packaging.PackageEntry.newBuilder().setConfigId(name + ".pkg").setPackageMeta(Packaging.PackageMeta.newBuilder()
                .setId(Packaging.PackageId.newBuilder().setUniqueName(name + "_1.0").setPayloadName(name).setPayloadVersion("1.0"))).build();
    }

    /**
     * Posts a status with the access token. statusId is added as a parameter only when a command
     * being answered carried one.
     */
    private void postStatus(String guid, String token, VlinkProtocol.Status status, String statusId) throws Exception {
        MockHttpServletRequestBuilder request = post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(status.toByteArray());
        mvc.perform(statusId == null ? request : request.param("statusId", statusId)).andExpect(status().isOk());
    }

    /** Plays the connector, answering each command as a connector does (its data package with a file, asked files by an upload), until the condition holds. */
    private void serve(String guid, String token, String host, BooleanSupplier until) throws Exception {
        // At most 20 polls. The condition is checked before each poll, so serve returns at once if
        // it already holds.
        for (int i = 0; i < 20 && !until.getAsBoolean(); i++) {
            // The long-poll servlet is called directly with mock request and response objects.
            // Async support must be on because the servlet may hold the request open.
            MockHttpServletRequest poll = new MockHttpServletRequest("GET", "/cs-push/vlink/" + guid + "/command/next");
            poll.setAsyncSupported(true);
            poll.addHeader("X-Access-Token", token);
            MockHttpServletResponse command = new MockHttpServletResponse();
            new LongPollServlet().service(poll, command);
            // Waits up to 100 × 100 ms = 10 s for a held poll to be answered, stopping as soon as
            // the request is no longer async-started.
            for (int w = 0; w < 100 && poll.isAsyncStarted(); w++) {
                Thread.sleep(100);
            }
            byte[] body = command.getContentAsByteArray();
            // A body starting with { is a JSON command, and any other non-empty body is read as a
            // zip data package. An empty body means no command, and the loop polls again.
            if (body.length > 0 && body[0] == '{') {
                JsonNode json = new ObjectMapper().readTree(body);
                // A getFile command is answered by posting the fixed text "the logs" to the
                // uploadUrl it names, under /vlink/<guid>.
                if (json.get("command").asText().equals("getFile")) {
                    mvc.perform(post("/vlink/" + guid + json.get("uploadUrl").asText()).header("X-Access-Token", token).content("the logs"))
                            .andExpect(status().isOk());
                    uploads++;
                } else {
                    // Any other JSON command is answered with a fresh status.
                    // path(...).asText(null) gives null when statusId is absent, so no parameter
                    // is sent in that case.
                    postStatus(guid, token, connectorStatus(guid, host, ++seq), json.path("statusId").asText(null));
                }
            } else if (body.length > 0) {
                VlinkProtocol.Status.Builder done = connectorStatus(guid, host, ++seq).toBuilder();
                VlinkProtocol.CommandsStatus.Builder statuses = VlinkProtocol.CommandsStatus.newBuilder();
                // Only the commands/commands.bin entry of the package zip is read, as a serialized
                // command sequence.
                try (ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(body))) {
                    for (ZipEntry entry; (entry = pkg.getNextEntry()) != null; ) {
                        if (entry.getName().equals("commands/commands.bin")) {
                            for (VlinkProtocol.Command c : VlinkProtocol.CommandSequence.parseFrom(pkg.readAllBytes()).getCommandsList()) {
                                // Every command in the sequence is reported as SUCCEEDED under its
                                // own id.
                                statuses.addCommandStatus(VlinkProtocol.CommandStatus.newBuilder().setCommandId(c.getCommandId())
                                        .setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED));
                                // A collect-connector-data command adds a result file logs.zip,
                                // tied to the command's id, to the status. A getFile command for
                                // that file is then answered by the upload branch above.
                                if (c.hasCollectConnectorData()) {
                                    done.setFiles(VlinkProtocol.FileStatus.newBuilder().addFile(VlinkProtocol.ResultFile.newBuilder()
                                            .setCmdId(c.getCommandId()).setFileName("logs.zip")));
                                }
                            }
                        }
                    }
                }
                // One status answers the whole package, carrying every command status and any
                // result file, and it is sent without a statusId.
                postStatus(guid, token, done.setCommandsStatus(statuses).build(), null);
            }
        }
        // Fails the test if 20 polls passed without the condition holding.
        assertThat(until.getAsBoolean()).isTrue();
    }

    /**
     * Reads this host's records in a fresh transaction, so each call sees the rows committed so
     * far.
     */
    private List<AsPackageManagementInfo> tracked(String host) {
        return tx.execute(t -> em.createQuery("select i from AsPackageManagementInfo i where i.vagent.endpointServer.hostName = :host",
                AsPackageManagementInfo.class).setParameter("host", host).getResultList());
    }

    /**
     * The alert mails about the given endpoint's agents, once at least count of them arrived or after a generous bound (the job
     * looks for the uploaded logs every 10 s); mails of other jobs that reach the same server are left out.
     */
    private static List<MimeMessage> mailsFor(GreenMail smtp, String host, int count) throws Exception {
        // The deadline is 180000 ms, which is three minutes.
        long deadline = System.currentTimeMillis() + 180000;
        while (true) {
            List<MimeMessage> mails = new ArrayList<>();
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                // All received mails are scanned again on each pass, so the list grows as new
                // mails arrive.
                if ("Example Compliance Alert: As Package agent found".equals(mail.getSubject()) && GreenMailUtil.getWholeMessage(mail).contains(host)) {
                    mails.add(mail);
                }
            }
            // With a count of 0 the first scan already qualifies, so the call returns at once
            // without waiting.
            if (mails.size() >= count || System.currentTimeMillis() > deadline) {
                return mails;
            }
            Thread.sleep(200);
        }
    }

    @Test
    void eachRunMailsOneAsPackageAgentWithItsConnectorLogsUntilNoneIsLeft() throws Exception {
        // dynamicPort picks a free port, and that port is then written to the SMTP port setting.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            set(SettingsKeys.mailSmtpHost, "127.0.0.1");
            set(SettingsKeys.mailSmtpPort, String.valueOf(smtp.getSmtp().getPort()));
            set(SettingsKeys.mailEnabled, "true");
            // A random guid for each run, with the host taken from its first eight characters,
            // keeps this run's records apart from those left by earlier runs.
            String guid = UUID.randomUUID().toString();
            String host = "aspkg-" + guid.substring(0, 8);
            // Registration takes the first status (seq 1) and answers with JSON carrying the
            // access token and the core id.
            String answer = mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1).toByteArray()))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            JsonNode registration = new ObjectMapper().readTree(answer);
            String token = registration.get("accessToken").asText();
            // Confirms the registration with the core id from that answer. Every later call
            // carries the token in X-Access-Token.
            mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
                    .content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
            // Each pass runs the management job by hand and stops once both packages are recorded
            // for this host, while serve answers whatever the server sends the connector in
            // between.
            serve(guid, token, host, () -> {
                asPackageJob.manage();
                return tracked(host).size() == 2;
            });
            // discovered a day ago: long enough before the connector's last status to be reported (30 minutes), too recent to be
            // reported again (14 days), and past their clean-up attempts, so that the scheduled management run, which may come
            // at any time, neither reopens them nor schedules a takeover that keeps them from the report; agents left by earlier
            // runs count as reported
            List<Long> ids = tracked(host).stream().map(AsPackageManagementInfo::getId).toList();
            tx.executeWithoutResult(t -> {
                em.createQuery("update AsPackageManagementInfo i set i.discoveryTime = :old, i.numFixAttempts = :max where i.id in :ids")
                        .setParameter("old", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)))
                        .setParameter("max", properties.getAsPackageNumFixAttemptsMax())
                        .setParameter("ids", ids).executeUpdate();
                // With every other record marked reported, each alert run can only pick one of
                // this host's two records.
                em.createQuery("update AsPackageManagementInfo i set i.reported = true where i.id not in :ids").setParameter("ids", ids).executeUpdate();
            });

            // Which package a run picks isn't fixed, so the final check looks across both mail
            // bodies.
            List<String> bodies = new ArrayList<>();
            for (int run = 1; run <= 2; run++) {
                // The job runs on its own thread because it waits for the connector's logs, and
                // meanwhile the test thread has to answer the commands that lead to the upload.
                Thread job = new Thread(manager::alertForAsPackage);
                job.start();
                // An effectively final copy of run, so the lambda can use it.
                int run0 = run;
                // Serves until this run's upload has happened: uploads reaches 1 in the first run
                // and 2 in the second.
                serve(guid, token, host, () -> uploads == run0);
                // Exactly run mails for this host must have arrived, which is one per run so far.
                assertThat(mailsFor(smtp, host, run)).hasSize(run);
                // The join is bounded at three minutes, and the next line checks that the job
                // actually finished.
                job.join(180000);
                assertThat(job.isAlive()).isFalse();
                // The filtered list keeps arrival order, so this run's mail is the last one, at
                // index run - 1.
                MimeMessage mail = mailsFor(smtp, host, run).get(run - 1);
                assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("alerts@mailhost.example");
                MimeMultipart parts = (MimeMultipart) mail.getContent();
                for (int i = 0; i < parts.getCount(); i++) {
                    BodyPart part = parts.getBodyPart(i);
                    // Only parts with a file name are attachments, and each must hold exactly the
                    // uploaded text.
                    if (part.getFileName() != null) {
                        assertThat(part.getFileName()).startsWith("connector_logs_");
                        assertThat(new String(part.getInputStream().readAllBytes())).isEqualTo("the logs");
                    }
                }
                bodies.add(GreenMailUtil.getWholeMessage(mail));
            }
            // Across the two mails both packages are named, whichever run picked which.
            assertThat(bodies).anyMatch(b -> b.contains(host + "-a.pkg")).anyMatch(b -> b.contains(host + "-b.pkg"));
            // containsExactly(true, true) also checks that the host still has exactly two records.
            assertThat(tracked(host)).extracting(AsPackageManagementInfo::isReported).containsExactly(true, true);

            // The third run is called on the test thread, since with both records reported it has
            // nothing to wait for.
            manager.alertForAsPackage();
            // A count of 0 returns without waiting, so this checks that the host's mail count is
            // still 2 right after the run returned.
            assertThat(mailsFor(smtp, host, 0)).hasSize(2);
        } finally {
            set(SettingsKeys.mailEnabled, "false");
            // Mail sending is switched off again before the server stops, because the settings
            // persist past this test.
            smtp.stop();
        }
    }
}
