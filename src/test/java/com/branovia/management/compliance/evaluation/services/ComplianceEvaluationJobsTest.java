/*
 * Drives the compliance jobs end to end inside a Spring Boot context with MockMvc, JPA and an SMTP
 * test server. Each test builds an admin, a tool with a Windows-only vai, a management package, a
 * smart group and four endpoints through givenAServiceRuleOverThreeEndpoints, then creates a rule
 * over HTTP. It then calls the jobs directly and reads the results back through the REST API or
 * through JPQL run in a TransactionTemplate. The setup fills the shared fields servers, ruleId,
 * toolId, packageId, admin and as, so it must run before any helper that reads them.
 */
package com.branovia.management.compliance.evaluation.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.management.compliance.alert.services.ComplianceAlertWatchDogImpl;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.remediation.services.TaskItemsSchedulerJob;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.os.services.OsService;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTask;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The compliance jobs as the server schedules them: the evaluation job stores one exception per
 * endpoint of a rule's smart group that violates it (closing fixed ones, scoring readiness), the
 * exceptions are commented, suppressed until the expiration job removes the suppression and cleaned
 * when old and closed; remediation deploys the service, the remediation job does so for the policy
 * manager and the task items scheduler follows the rule's time frames; the watchdog mails one
 * timeout alert.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ComplianceEvaluationJobsTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private OsService osService;
    @Autowired
    private ComplianceEvaluationJob evaluationJob;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ComplianceAlertWatchDogImpl watchDog;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private TaskItemsSchedulerJob taskItemsSchedulerJob;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ComplianceRuleService complianceRuleService;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    /**
     * Base path of the exceptions API; tests append an exception id followed by /comments or
     * /snapshot, or unignore/{id}.
     */
    private static final String EXCEPTIONS = "/experimental/compliance/exceptions";
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Eight characters of a random UUID, appended to every name the tests create (user, tool,
     * package, groups, endpoints, rules), so these rows do not clash with rows left by other tests
     * or earlier runs in the same database.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Authenticates requests as the admin built in setup; send and the GET calls use it, so they
     * only work after givenAServiceRuleOverThreeEndpoints.
     */
    private RequestPostProcessor as;
    /**
     * Endpoint ids in creation order: 0 and 1 are powered on and named ep-<s>-1 and -2, 2 is
     * ep-<s>-3 and powered off, 3 is other-<s> and falls outside the main group's name filter.
     */
    private long[] servers;
    /**
     * Id parsed from the rule-creation response; every exception, suppression and task-item query
     * filters on it.
     */
    private long ruleId;
    private long toolId;
    private long packageId;
    /**
     * Set only by the evaluators test: a group naming just the fifth endpoint, and one matching
     * other-<s>, which selects servers[3].
     */
    private long otherGroupId;
    private long outsideGroupId;
    private AppUser admin;
    /**
     * Fragment spliced into the rule JSON between severity and appliedFor; the default turns
     * fixing off, and the scheduling tests replace it before they call the setup.
     */
    private String ruleOptions = "\"fixStrategy\":\"OFF\"";

    // The tests run the evaluation themselves: a scheduled run beside one would store its exceptions twice.
    @BeforeEach
    void cancelTheScheduledEvaluation() {
        // Keeps only tasks whose runnable is a @Scheduled method of ComplianceEvaluationJob;
        // AopUtils.getTargetClass looks through a proxy, so the class comparison still matches
        // when the bean is wrapped.
        scheduledTasks.getScheduledTasks().stream()
                .filter(t -> t.getTask().getRunnable() instanceof ScheduledMethodRunnable
                        && AopUtils.getTargetClass(((ScheduledMethodRunnable) t.getTask().getRunnable()).getTarget()) == ComplianceEvaluationJob.class)
                .forEach(ScheduledTask::cancel);
    }

    @Test
    void evaluationStoresExceptionsClosesFixedOnesAndScoresReadiness() throws Exception {
        givenAServiceRuleOverThreeEndpoints();

        // Only servers[0] and servers[1] are expected to violate: both are powered on, in the
        // group and have no agent, while servers[2] is powered off and servers[3] is outside the
        // group.
        evaluationJob.run();

        // Sorting by serverId ascending makes content[0] the exception of servers[0]; the severity
        // matches the HIGH the rule was created with.
        mvc.perform(get(EXCEPTIONS).param("query", "{\"ruleId\":" + ruleId + "}").param("sort", "serverId:asc").with(as))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].endpoint.id").value(servers[0]))
                .andExpect(jsonPath("$.content[0].type").value("TOOL_NOT_INSTALLED"))
                .andExpect(jsonPath("$.content[0].severity").value("HIGH"))
                .andExpect(jsonPath("$.content[0].status").value("OPEN"));
        assertThat(openExceptionEndpoints()).containsExactly(servers[0], servers[1]);

        // Installs a running agent on servers[1] with name agent-<s>, version 1.0 and package name
        // package-<s>, the same as the rule's package, so the next run should find that endpoint
        // compliant.
        tx.execute(t -> {
            EndpointVagent installed = new EndpointVagent();
            installed.setEndpointServer(em.find(EndpointServer.class, servers[1]));
            installed.setAgent(new Agent("agent-" + s, "1.0"));
            installed.setAgentPackageFullName("package-" + s);
            installed.setStatus(EndpointVagentStatus.RUNNING);
            em.persist(installed);
            return null;
        });
        // The second run closes the exception of the now compliant endpoint rather than deleting
        // it, so the API still returns it, as CLOSED with resolution Fixed (other).
        evaluationJob.run();
        assertThat(openExceptionEndpoints()).containsExactly(servers[0]);
        mvc.perform(get(EXCEPTIONS).param("query", "{\"ruleId\":" + ruleId + ",\"serverId\":" + servers[1] + "}").with(as))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].status").value("CLOSED"))
                .andExpect(jsonPath("$.content[0].resolution").value("Fixed (other)"));

        // the potential violations counted by one run are read after the next one
        evaluationJob.run();
        // Expected readiness is 0 for the endpoint that still violates, 95 for the one fixed by
        // the install, an empty value for the powered-off endpoint and 404 for an unknown id.
        mvc.perform(get("/experimental/servers/" + servers[0] + "/enterprise-readiness").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.enterpriseReadiness").value(0));
        mvc.perform(get("/experimental/servers/" + servers[1] + "/enterprise-readiness").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.enterpriseReadiness").value(95));
        mvc.perform(get("/experimental/servers/" + servers[2] + "/enterprise-readiness").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.enterpriseReadiness").isEmpty());
        // Adding 100000 to the last created id aims at an endpoint that does not exist.
        mvc.perform(get("/experimental/servers/" + (servers[3] + 100000) + "/enterprise-readiness").with(as))
                .andExpect(status().isNotFound());
    }

    @Test
    void exceptionsAreCommentedSuppressedUntilTheyExpireAndOldClosedOnesCleaned() throws Exception {
        givenAServiceRuleOverThreeEndpoints();
        evaluationJob.run();
        // Ordered by endpoint id, so exceptions[0] belongs to servers[0] and exceptions[1] to
        // servers[1]; the same order holds when the array is read again after the clean job.
        long[] exceptions = exceptionIds();

        mvc.perform(send(post(EXCEPTIONS + "/" + exceptions[0] + "/comments"), "{\"message\":\"looking at it\"}")).andExpect(status().isCreated());
        // Commenting on an id offset by 100000 targets a missing exception, which is answered with
        // 404.
        mvc.perform(send(post(EXCEPTIONS + "/" + (exceptions[1] + 100000) + "/comments"), "{\"message\":\"lost\"}")).andExpect(status().isNotFound());
        mvc.perform(get(EXCEPTIONS + "/" + exceptions[0] + "/comments").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.content[0].message").value("looking at it"));
        // The snapshot returns the endpoint, the rule and the rule's management service;
        // properties[0] is the port property added to the package in setup.
        mvc.perform(get(EXCEPTIONS + "/" + exceptions[0] + "/snapshot").with(as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.server.name").value("ep-" + s + "-1"))
                .andExpect(jsonPath("$.rule.name").value("rule-" + s))
                .andExpect(jsonPath("$.rule.managementService.properties[0].key").value("port"));

        String suppressions = "/experimental/compliance/suppressions";
        // Expiry 1.5 seconds ahead: late enough that the evaluation below still honours the
        // suppression, early enough that the sleep afterwards stays short.
        long expiry = System.currentTimeMillis() + 1500;
        // The body is a JSON array of suppressions, and the response echoes the suppressed
        // exception with its endpoint for each entry.
        mvc.perform(send(post(suppressions), "[{\"exceptionId\":" + exceptions[0] + ",\"expirationDate\":" + expiry + "}]"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$[0].endpoint.id").value(servers[0]));
        // A suppression naming an unknown exception answers 400 here, not the 404 the comments
        // endpoint gives.
        mvc.perform(send(post(suppressions), "[{\"exceptionId\":" + (exceptions[1] + 100000) + "}]")).andExpect(status().isBadRequest());
        // An expiration of 1000 milliseconds after the epoch lies in the past and is refused.
        mvc.perform(send(post(suppressions), "[{\"exceptionId\":" + exceptions[1] + ",\"expirationDate\":1000}]")).andExpect(status().isBadRequest());
        // With servers[0] suppressed, the run leaves only servers[1] among the open exceptions.
        evaluationJob.run();
        assertThat(openExceptionEndpoints()).containsExactly(servers[1]);
        mvc.perform(get(suppressions).param("query", "{\"ruleId\":" + ruleId + "}").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(1));

        // Sleeps until 100 ms past the expiry; Math.max keeps the argument non-negative when the
        // earlier steps already took longer than 1.5 s.
        Thread.sleep(Math.max(0, expiry - System.currentTimeMillis() + 100));
        // Calls run on the expiration job bean, looked up by name, through reflection; it must run
        // before the next evaluation, or the suppression would still hide servers[0].
        ReflectionTestUtils.invokeMethod(context.getBean("complianceSuppressionExpirationJob"), "run");
        mvc.perform(get(suppressions).param("query", "{\"ruleId\":" + ruleId + "}").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(0));
        // With the suppression gone, the evaluation reports servers[0] again, so both endpoints
        // are open.
        evaluationJob.run();
        assertThat(openExceptionEndpoints()).containsExactly(servers[0], servers[1]);

        // closed exceptions opened long ago are deleted, recent ones kept
        tx.execute(t -> em.createNativeQuery("update compliance_exceptions set status = 'CLOSED', open_date = ?1 where id = ?2")
                .setParameter(1, new Date(System.currentTimeMillis() - 90L * 24 * 3600 * 1000)).setParameter(2, exceptions[0]).executeUpdate());
        // The native update moved open_date back 90 days (90L keeps 90*24*3600*1000 =
        // 7,776,000,000 ms in long arithmetic, past the int range), so the clean job should delete
        // exceptions[0] and keep exceptions[1].
        ReflectionTestUtils.invokeMethod(context.getBean("complianceExceptionsCleanJob"), "deleteOldClosedExceptions");
        assertThat(exceptionIds()).doesNotContain(exceptions[0]).contains(exceptions[1]);

        // a suppression without expiry stays until the exception is un-ignored
        mvc.perform(send(post(suppressions), "[{\"exceptionId\":" + exceptions[1] + "}]")).andExpect(status().isCreated());
        // Un-ignoring removes the suppression without expiry just added, so the suppression count
        // drops back to 0.
        mvc.perform(patch(EXCEPTIONS + "/unignore/" + exceptions[1]).with(csrf()).with(as)).andExpect(status().isOk());
        mvc.perform(get(suppressions).param("query", "{\"ruleId\":" + ruleId + "}").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(0));
        // Reads the resolution inside a transaction on the entity found by id; after the un-ignore
        // it is expected to be DUPLICATED.
        ComplianceExceptionResolution resolution = tx.execute(t -> em.find(ComplianceException.class, exceptions[1]).getResolution());
        assertThat(resolution).isEqualTo(ComplianceExceptionResolution.DUPLICATED);
    }

    @Test
    void remediationDeploysTheServiceToTheEndpointsOfTheOpenExceptions() throws Exception {
        givenAServiceRuleOverThreeEndpoints();
        // The evaluation must run first so the rule has open exceptions for the remediation to act
        // on.
        evaluationJob.run();
        String remediation = "/experimental/compliance/remediation";

        // A blank rule name is refused.
        mvc.perform(send(post(remediation), "{\"ruleName\":\" \"}")).andExpect(status().isBadRequest());
        // Naming the rule together with ep-<s>-3, the powered-off endpoint, is refused as well.
        mvc.perform(send(post(remediation), "{\"ruleName\":\"rule-" + s + "\",\"serverName\":\"ep-" + s + "-3\"}")).andExpect(status().isBadRequest());
        // With the rule name alone the request succeeds and acts on the rule's open exceptions.
        mvc.perform(send(post(remediation), "{\"ruleName\":\"rule-" + s + "\"}")).andExpect(status().isOk());

        tx.execute(t -> {
            List<ComplianceException> remediated = em.createQuery("select e from ComplianceException e where e.rule.id = ?1 order by e.endpoint.id",
                    ComplianceException.class).setParameter(1, ruleId).getResultList();
            // Both exceptions are expected IN_PROGRESS and linked to one shared activity, whose
            // tasks' items target exactly servers[0] and servers[1].
            assertThat(remediated).extracting(ComplianceException::getStatus).containsOnly(ComplianceExceptionStatus.IN_PROGRESS);
            Activity activity = remediated.get(0).getActivity();
            assertThat(remediated.get(1).getActivity()).isEqualTo(activity);
            assertThat(activity.getTasks()).flatExtracting(AgentTask::getItems).extracting(item -> item.getEndpointServer().getId())
                    .containsExactlyInAnyOrder(servers[0], servers[1]);
            return null;
        });
    }

    @Test
    void watchDogMailsATimeoutAlertOnceForCandidatesLeftUnprocessed() throws Exception {
        // the scheduled evaluation would process the overdue endpoint and mail that all is restored
        configurationService.saveOrUpdate("schedulers.compliance.evaluation.enabled", "false");
        givenAServiceRuleOverThreeEndpoints();
        // GreenMail on a dynamic port provides a local SMTP server; mailAlertsTo writes its port
        // into the mail settings.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            mailAlertsTo(smtp);
            // The alert list starts empty; after the watchdog mails, it is expected to hold
            // SERVICE_TIMEOUT.
            configurationService.saveOrUpdate("compliance.alerts.list", "");
            // the first endpoint is overdue; the powered-off one is no candidate of any rule
            watchDog.unwatchEndpoint(servers[0]);
            // Both endpoints are watched with -1000; servers[0] is first unwatched so that this
            // call registers it afresh.
            watchDog.watchEndpointIfNotWatched(servers[0], -1000);
            watchDog.watchEndpointIfNotWatched(servers[2], -1000);

            // Two runs in a row, yet the test expects a single mail.
            watchDog.run();
            watchDog.run();

            assertThat(smtp.waitForIncomingEmail(5000, 1)).isTrue();
            // Waits another 300 ms so that a second, unwanted mail has time to arrive before the
            // count is checked.
            Thread.sleep(300);
            assertThat(smtp.getReceivedMessages()).hasSize(1);
            assertThat(smtp.getReceivedMessages()[0].getSubject()).isEqualTo("Compliance evaluation timeout");
            assertThat(smtp.getReceivedMessages()[0].getAllRecipients()[0].toString()).isEqualTo("ops@example.com");
            assertThat(configurationService.readByKey("compliance.alerts.list").getValue()).isEqualTo("SERVICE_TIMEOUT");
            // After the runs servers[2] is no longer watched, while servers[0] still is.
            assertThat(watchDog.unwatchEndpoint(servers[2])).isFalse();
            assertThat(watchDog.unwatchEndpoint(servers[0])).isTrue();
        } finally {
            set(SettingsKeys.mailEnabled, "false");
            // These restores run even when an assertion fails, so later tests do not inherit
            // mailing, a pending alert or a disabled evaluation scheduler.
            configurationService.saveOrUpdate("compliance.alerts.list", "");
            configurationService.saveOrUpdate("schedulers.compliance.evaluation.enabled", "true");
            smtp.stop();
        }
    }

    @Test
    void aRemediationRunAfterAFailedOneMailsThatRemediationIsRestored() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            mailAlertsTo(smtp);
            // The list starts with REMEDIATION_EXCEPTION, the state of a failed earlier run; a
            // successful run is expected to empty it and mail that the policy is restored.
            configurationService.saveOrUpdate("compliance.alerts.list", "REMEDIATION_EXCEPTION");
            set(SettingsKeys.isPolicyAutomaticRemediationEnabled, "true");
            try {
                // The inner finally switches automatic remediation off again before any assertion
                // can fail.
                ReflectionTestUtils.invokeMethod(context.getBean("complianceRemediationJob"), "run");
            } finally {
                set(SettingsKeys.isPolicyAutomaticRemediationEnabled, "false");
            }

            assertThat(configurationService.readByKey("compliance.alerts.list").getValue()).isEmpty();
            assertThat(smtp.waitForIncomingEmail(5000, 1)).isTrue();
            assertThat(smtp.getReceivedMessages()[0].getSubject()).isEqualTo("Compliance policy restored");
        } finally {
            set(SettingsKeys.mailEnabled, "false");
            configurationService.saveOrUpdate("compliance.alerts.list", "");
            smtp.stop();
        }
    }

    /** Alerts go by mail to ops@example.com through the given server. */
    private void mailAlertsTo(GreenMail smtp) {
        set(SettingsKeys.mailSmtpHost, "127.0.0.1");
        set(SettingsKeys.mailSmtpPort, String.valueOf(smtp.getSmtp().getPort()));
        set(SettingsKeys.mailLogEmail, "ops@example.com");
        set(SettingsKeys.mailLogEnabled, "true");
        set(SettingsKeys.mailEnabled, "true");
    }

    /**
     * Upserts a setting: creates it when the key has no property yet, otherwise updates the stored
     * property's value; the tests use it both to switch settings on and to restore them.
     */
    private void set(SettingsKeys key, String value) {
        SProperty property = settingsService.getPropertyByKey(key);
        if (property == null) {
            settingsService.create(key, value);
        } else {
            settingsService.update(property.setValue(value));
        }
    }

    @Test
    void evaluatorsTellTheKindOfViolationAndAHigherRuleTakesPrecedence() throws Exception {
        givenAServiceRuleOverThreeEndpoints();
        // The Linux endpoint matches the main group's name prefix, but the tool's only vai
        // supports Windows, so no tool version fits it.
        long linux = tx.execute(t -> server("ep-" + s + "-4", EndpointServerPowerState.ON, OsFamily.LINUX, OsName.ALL_LINUX));
        // The fifth endpoint, Windows 10, is also in the main group and is the only member of the
        // group created below.
        tx.execute(t -> server("ep-" + s + "-5", EndpointServerPowerState.ON, OsFamily.WINDOWS, OsName.WINDOWS_10));
        tx.execute(t -> {
            // servers[0] gets version 1.9 under an old package name, servers[1] the rule's package
            // but STOPPED, and servers[3], outside the main group, the package running.
            install(servers[0], "1.9", "old-package-" + s, null, EndpointVagentStatus.RUNNING);
            install(servers[1], "1.0", "package-" + s, em.find(AgentPackage.class, packageId), EndpointVagentStatus.STOPPED);
            // Filters on the exact name ep-<s>-5, so only the fifth endpoint is in this group.
            SavedFilter group = new SavedFilter().setName("group-5-" + s).setFilter("{\"name\":\"ep-" + s + "-5\"}")
                    .setType(SavedFilterType.GLOBAL).setCreator(admin);
            em.persist(group);
            otherGroupId = group.getId();
            install(servers[3], "1.0", "package-" + s, null, EndpointVagentStatus.RUNNING);
            // Filters on the exact name other-<s>, which selects servers[3].
            SavedFilter outside = new SavedFilter().setName("group-other-" + s).setFilter("{\"name\":\"other-" + s + "\"}")
                    .setType(SavedFilterType.GLOBAL).setCreator(admin);
            em.persist(outside);
            outsideGroupId = outside.getId();
            return null;
        });
        // a rule ranked above the first one takes the fifth endpoint, which it finds compliant
        String rules = "/experimental/policies/" + toolId + "/rules";
        // A SHOULD_NOT_EXIST rule on the same package over the fifth endpoint, which has nothing
        // installed and so complies.
        String body = mvc.perform(send(post(rules), "{\"name\":\"absent-" + s + "\",\"condition\":\"SHOULD_NOT_EXIST\",\"severity\":\"LOW\","
                + "\"fixStrategy\":\"OFF\",\"appliedFor\":\"SERVICE\",\"enabled\":true,\"managementService\":{\"id\":" + packageId
                + "},\"smartGroups\":[{\"id\":" + otherGroupId + "}]}")).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        long higher = json.readTree(body).get("id").asLong();
        // Swaps the two priorities so the new rule ranks first; the fifth endpoint, in both rules'
        // groups, then gets no exception under ruleId.
        mvc.perform(send(put(rules + "/priorities"), "{\"previousPriorities\":[" + ruleId + "," + higher + "],\"desiredPriorities\":["
                + higher + "," + ruleId + "]}")).andExpect(status().isOk());
        // a rule on the whole tool has no management service for the service evaluators to check
        mvc.perform(send(post(rules), "{\"name\":\"tool-" + s + "\",\"condition\":\"SHOULD_EXIST\",\"severity\":\"LOW\",\"fixStrategy\":\"OFF\","
                + "\"appliedFor\":\"TOOL\",\"enabled\":true,\"smartGroups\":[{\"id\":" + otherGroupId + "}]}")).andExpect(status().isCreated());
        // A TOOL-wide SHOULD_NOT_EXIST rule over servers[3], which runs the package, so it should
        // raise TOOL_SHOULD_NOT_BE_INSTALLED.
        body = mvc.perform(send(post(rules), "{\"name\":\"unwanted-" + s + "\",\"condition\":\"SHOULD_NOT_EXIST\",\"severity\":\"LOW\",\"fixStrategy\":\"OFF\","
                + "\"appliedFor\":\"TOOL\",\"enabled\":true,\"smartGroups\":[{\"id\":" + outsideGroupId + "}]}")).andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        long unwanted = json.readTree(body).get("id").asLong();

        evaluationJob.run();
        // Each row is endpoint id, type and resolution joined by spaces; the Linux endpoint is
        // missing while the platform-mismatch setting is off.
        assertThat(openExceptions(ruleId)).containsExactly(servers[0] + " WRONG_TOOL_VERSION UNRESOLVED", servers[1] + " TOOL_STOPPED UNRESOLVED");
        assertThat(openExceptions(unwanted)).containsExactly(servers[3] + " TOOL_SHOULD_NOT_BE_INSTALLED UNRESOLVED");

        // endpoints no tool version fits are reported only when the setting asks for it
        set(SettingsKeys.createExceptionsForPlatformMismatch, "true");
        // The finally resets the setting even if the run throws, so later evaluations skip
        // platform mismatches again.
        try {
            evaluationJob.run();
        } finally {
            set(SettingsKeys.createExceptionsForPlatformMismatch, "false");
        }
        // With the setting on, the Linux endpoint also appears, as TOOL_NOT_INSTALLED with
        // resolution PLATFORM_MISMATCH.
        assertThat(openExceptions(ruleId)).containsExactly(servers[0] + " WRONG_TOOL_VERSION UNRESOLVED", servers[1] + " TOOL_STOPPED UNRESOLVED",
                linux + " TOOL_NOT_INSTALLED PLATFORM_MISMATCH");
    }

    /**
     * Persists, so callers run it inside a transaction; agentPackage may be null, leaving only the
     * package full name on the record.
     */
    private void install(long server, String version, String packageName, AgentPackage agentPackage, EndpointVagentStatus state) {
        EndpointVagent installed = new EndpointVagent();
        installed.setEndpointServer(em.find(EndpointServer.class, server));
        installed.setAgent(new Agent("agent-" + s, version));
        installed.setAgentPackageFullName(packageName);
        installed.setAgentPackage(agentPackage);
        installed.setStatus(state);
        em.persist(installed);
    }

    /**
     * Leaves out CLOSED rows and orders by endpoint id, so the expected lists follow the order in
     * which the endpoints were created.
     */
    private List<String> openExceptions(long rule) {
        return tx.execute(t -> em.createQuery("select concat(e.endpoint.id, ' ', e.type, ' ', e.resolution) from ComplianceException e where e.rule.id = ?1"
                + " and e.status <> com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.CLOSED order by e.endpoint.id", String.class)
                .setParameter(1, rule).getResultList());
    }

    @Test
    void policyManagerRemediatesScheduledRulesAndTheirTaskItemsFollowTheTimeFrames() throws Exception {
        // Today is taken in UTC, the time zone given to the scheduler, so a 00:00 to 23:59 frame
        // on this day covers the current moment.
        DayOfWeek today = LocalDateTime.now(ZoneOffset.UTC).getDayOfWeek();
        ruleOptions = "\"fixStrategy\":\"ONCE\",\"timeFramesScheduler\":{\"exceptionTypes\":[\"ALL\"],\"timeZone\":\"UTC\","
                + "\"timeFrames\":[{\"day\":\"" + today + "\",\"start\":\"00:00\",\"end\":\"23:59\"}]}";
        givenAServiceRuleOverThreeEndpoints();
        evaluationJob.run();
        set(SettingsKeys.isPolicyAutomaticRemediationEnabled, "true");
        try {
            ReflectionTestUtils.invokeMethod(context.getBean("complianceRemediationJob"), "run");
        } finally {
            set(SettingsKeys.isPolicyAutomaticRemediationEnabled, "false");
        }
        // the server's own scheduled run may have taken the exceptions first and still be committing
        for (int i = 0; i < 50 && taskItems().size() < 2; i++) {
            // Polls at most 50 times, 200 ms apart, about 10 seconds, until both task items are
            // visible.
            Thread.sleep(200);
        }
        // Each row is the activity creator's username, endpoint id and item status: the policy
        // manager created the activity, and both items start UNKNOWN.
        assertThat(taskItems()).containsExactly("Policy Manager " + servers[0] + " UNKNOWN", "Policy Manager " + servers[1] + " UNKNOWN");

        // outside the rule's time frames the items wait; once the exceptions close they are cancelled
        tx.execute(t -> em.createNativeQuery("update time_frames set day_of_week = ?1 where scheduler_id = (select scheduler_id from compliance_rules where id = ?2)")
                .setParameter(1, today.plus(1).name()).setParameter(2, ruleId).executeUpdate());
        // With every time frame moved to tomorrow, now lies outside them, so this pass leaves both
        // items SCHEDULED.
        taskItemsSchedulerJob.processScheduledTaskItems();
        assertThat(taskItems()).containsExactly("Policy Manager " + servers[0] + " SCHEDULED", "Policy Manager " + servers[1] + " SCHEDULED");
        // Closing all of the rule's exceptions makes the next pass cancel the waiting items.
        tx.execute(t -> em.createNativeQuery("update compliance_exceptions set status = 'CLOSED' where rule_id = ?1").setParameter(1, ruleId).executeUpdate());
        taskItemsSchedulerJob.processScheduledTaskItems();
        assertThat(taskItems()).containsExactly("Policy Manager " + servers[0] + " CANCELLED", "Policy Manager " + servers[1] + " CANCELLED");
    }

    @Test
    void onceTodaysTimeFramesHaveEndedTheNextOneIsOnALaterDay() throws Exception {
        ruleOptions = "\"fixStrategy\":\"ONCE\",\"timeFramesScheduler\":{\"exceptionTypes\":[\"ALL\"],\"timeZone\":\"UTC\",\"timeFrames\":["
                + "{\"day\":\"MONDAY\",\"start\":\"08:00\",\"end\":\"09:00\"},{\"day\":\"WEDNESDAY\",\"start\":\"10:00\",\"end\":\"11:00\"}]}";
        givenAServiceRuleOverThreeEndpoints();

        // Monday at 20 * 60 = 1200, read as minutes after midnight, is 20:00, after Monday's 08:00
        // to 09:00 frame has ended, so the next frame found is Wednesday's.
        assertThat(complianceRuleService.readNextTimeFrameByIdAndTime(ruleId, DayOfWeek.MONDAY, 20 * 60).getDayOfWeek())
                .isEqualTo(DayOfWeek.WEDNESDAY);
    }

    private List<String> taskItems() {
        // distinct removes the repeats of the join: both exceptions share one activity, so each
        // item would otherwise be listed once per exception; order by 1 sorts by the joined
        // string.
        return tx.execute(t -> em.createQuery("select distinct concat(i.task.activity.createUser.username, ' ', i.vm.id, ' ', i.status)"
                + " from ComplianceException e, AgentTaskItem i where e.rule.id = ?1 and i.task.activity = e.activity order by 1", String.class)
                .setParameter(1, ruleId).getResultList());
    }

    private List<Long> openExceptionEndpoints() {
        // distinct gives one id per endpoint however many non-closed exceptions it has.
        return tx.execute(t -> em.createQuery("select distinct e.endpoint.id from ComplianceException e where e.rule.id = ?1"
                + " and e.status <> com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.CLOSED order by 1", Long.class)
                .setParameter(1, ruleId).getResultList());
    }

    private long[] exceptionIds() {
        return tx.execute(t -> em.createQuery("select e.id from ComplianceException e where e.rule.id = ?1 order by e.endpoint.id", Long.class)
                .setParameter(1, ruleId).getResultList()).stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Adds a CSRF token, the admin's authentication and a JSON body; it needs as, which the setup
     * sets.
     */
    private MockHttpServletRequestBuilder send(MockHttpServletRequestBuilder request, String body) {
        return request.with(csrf()).with(as).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Persists the fixture in separate transactions, then creates the rule over HTTP so it passes
     * through the API's validation: a Windows-only vai on the tool, package-<s> version 1.0 with a
     * port property, a group of names starting with ep-<s>, and four endpoints.
     */
    void givenAServiceRuleOverThreeEndpoints() throws Exception {
        admin = tx.execute(t -> {
            AppUser user = new AppUser();
            user.setUsername("evaluation-" + s);
            user.setFirstName("Rule");
            user.setLastName("Owner");
            user.setAdmin(true);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
        as = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        String agent = "agent-" + s;
        long[] ids = tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName(agent);
            tool.setIcon(new byte[] {1});
            Vai vai = new Vai();
            vai.setUniqueName("vai-" + s);
            vai.setToolName(agent);
            vai.setToolVersion("1.0");
            vai.setPath("/vais/" + s);
            vai.setToolDisplayName("Tool " + s);
            vai.setVirtualVersion("1.0");
            vai.setArchitecture(OsArchitecture.ALL);
            vai.setOsFamily(OsFamily.WINDOWS);
            // Supported systems are those read for ALL_WINDOWS, which a Linux endpoint does not
            // match.
            vai.setSupportedOs(new ArrayList<>(osService.read(OsName.ALL_WINDOWS)));
            vai.setVariables("{\"variables\":[]}");
            tool.addVai(vai);
            em.persist(tool);
            AgentPackage agentPackage = new AgentPackage().setName("package-" + s).setAgent(new Agent(agent, "1.0"))
                    .setCreateUser(admin).setCreateDate(new Date()).setUpdateDate(new Date());
            agentPackage.getProperties().add(new AgentPackageProperty().setKey("port").setValue("8443").setType("int"));
            em.persist(agentPackage);
            // $starts_with on ep-<s> takes the ep-<s>-1 to -5 endpoints and leaves other-<s> out.
            SavedFilter group = new SavedFilter().setName("group-" + s).setFilter("{\"name\":{\"$starts_with\":\"ep-" + s + "\"}}")
                    .setType(SavedFilterType.GLOBAL).setCreator(admin);
            em.persist(group);
            return new long[] {tool.getId(), agentPackage.getId(), group.getId()};
        });
        // Array order fixes the meaning of servers[0] to servers[3]; only ep-<s>-3 is powered off.
        servers = tx.execute(t -> new long[] {server("ep-" + s + "-1", EndpointServerPowerState.ON),
                server("ep-" + s + "-2", EndpointServerPowerState.ON), server("ep-" + s + "-3", EndpointServerPowerState.OFF),
                server("other-" + s, EndpointServerPowerState.ON)});
        // ruleOptions is read here, so a test must assign it before calling this setup.
        String body = mvc.perform(post("/experimental/policies/" + ids[0] + "/rules").with(csrf()).with(as).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"rule-" + s + "\",\"condition\":\"SHOULD_EXIST\",\"severity\":\"HIGH\"," + ruleOptions + ","
                        + "\"appliedFor\":\"SERVICE\",\"enabled\":true,\"managementService\":{\"id\":" + ids[1] + "},\"smartGroups\":[{\"id\":" + ids[2] + "}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        ruleId = json.readTree(body).get("id").asLong();
        toolId = ids[0];
        packageId = ids[1];
    }

    private long server(String name, EndpointServerPowerState power) {
        // Defaults to a Windows 10 endpoint, the kind the tool's Windows vai supports.
        return server(name, power, OsFamily.WINDOWS, OsName.WINDOWS_10);
    }

    /**
     * Persists an x64 endpoint with status OK and returns its id; callers run it inside tx.
     */
    private long server(String name, EndpointServerPowerState power, OsFamily family, OsName osName) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setOsFamily(family);
        server.setOsArchitecture(OsArchitecture.x64);
        server.setOsName(osName);
        server.setStatus(EndpointServerStatus.OK);
        server.setPowerState(power);
        em.persist(server);
        return server.getId();
    }
}
