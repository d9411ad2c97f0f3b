/*
 * Tests the SLA report through its service and its CSV endpoint. Each test creates plans under a
 * signed-in admin, runs checkAndSaveSlaState, and then polls with awaitReport, because the report
 * rows may be stored after the call returns. The first test checks the counters stored for an
 * ended and a running plan, and then filters the CSV by period. The second test checks that a
 * later run leaves counters that were already saved untouched. Nothing is rolled back, so a random
 * suffix keeps each run's plan names apart.
 */
package com.branovia.pg.slareport.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * /experimental/patch-governance/sla-report/csv lists the plans whose SLA falls in the period, from the
 * report rows the SLA check stores; counters are frozen only once the SLA has ended.
 */
@SpringBootTest
@AutoConfigureMockMvc
class RemediationPlanSlaReportControllerTest {

    /**
     * The L makes the whole product long, so offsets such as 4 * DAY are computed in long
     * arithmetic; one DAY is 86,400,000 ms.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private RemediationService remediationService;
    @Autowired
    private RemediationPlanSlaReportService slaReportService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void slaReportListsThePlansOfThePeriod() throws Exception {
        // The test class is not transactional, so rows from earlier runs stay in the database;
        // this suffix lets the CSV assertions pick out only this run's plans.
        String s = UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // The plans are created by calling the service directly rather than through MockMvc, so
        // the user is set on this thread's security context for those calls; the same token is
        // reused later for the HTTP requests.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(admin, null, List.of());
        SecurityContextHolder.getContext().setAuthentication(token);
        RemediationPlan ended;
        RemediationPlan running;
        try {
            // The SLA ran from three days ago to one day ago, so it is already over.
            ended = remediationService.createRemediationPlan(new RemediationPlan().setName("sla-ended-" + s)
                    .setSlaStartDate(new Date(now - 3 * DAY)).setSlaEndDate(new Date(now - DAY)));
            // The SLA started two days ago and ends tomorrow, so it is still running.
            running = remediationService.createRemediationPlan(new RemediationPlan().setName("sla-running-" + s)
                    .setSlaStartDate(new Date(now - 2 * DAY)).setSlaEndDate(new Date(now + DAY)));
        } finally {
            // Clearing the context in finally stops the rest of this thread from running as the
            // admin, even if creating a plan throws.
            SecurityContextHolder.clearContext();
        }

        slaReportService.checkAndSaveSlaState(List.of(ended, running));
        RemediationPlanSlaReport endedReport = awaitReport(ended);
        RemediationPlanSlaReport runningReport = awaitReport(running);
        // The ended plan's counters are stored, and they are zero. The running plan keeps null
        // because its SLA has not ended yet.
        assertThat(endedReport.getApplicableNum()).isZero();
        assertThat(endedReport.getCompliantNum()).isZero();
        assertThat(runningReport.getApplicableNum()).isNull();

        RequestPostProcessor user = authentication(token);
        // The window from now-4d to now+2d holds both the start and the end dates of both plans,
        // so both names must appear.
        String csv = mvc.perform(get("/experimental/patch-governance/sla-report/csv").with(user)
                        .param("from", String.valueOf(now - 4 * DAY)).param("to", String.valueOf(now + 2 * DAY))
                        .param("start", "false"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(csv).contains("sla-ended-" + s).contains("sla-running-" + s);

        // (5 * DAY) / 2 is 2.5 days, so the window is [now-4d, now-2.5d]. It holds the ended
        // plan's start (now-3d) but not the running plan's start (now-2d), which shows that
        // start=true selects plans by SLA start date.
        String byStart = mvc.perform(get("/experimental/patch-governance/sla-report/csv").with(user)
                        .param("from", String.valueOf(now - 4 * DAY)).param("to", String.valueOf(now - (5 * DAY) / 2))
                        .param("start", "true"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(byStart).contains("sla-ended-" + s).doesNotContain("sla-running-" + s);

        // A "from" value that is not a number is rejected as a bad request.
        mvc.perform(get("/experimental/patch-governance/sla-report/csv").with(user)
                        .param("from", "yesterday").param("to", String.valueOf(now)).param("start", "false"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void laterRunsKeepTheCountersFrozenAtSlaEnd() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        RemediationPlan ended;
        RemediationPlan marker;
        try {
            ended = remediationService.createRemediationPlan(new RemediationPlan().setName("sla-frozen-" + s)
                    .setSlaStartDate(new Date(now - 3 * DAY)).setSlaEndDate(new Date(now - DAY)));
            marker = remediationService.createRemediationPlan(new RemediationPlan().setName("sla-marker-" + s)
                    .setSlaStartDate(new Date(now - 2 * DAY)).setSlaEndDate(new Date(now + DAY)));
        } finally {
            SecurityContextHolder.clearContext();
        }
        // the counts the first run after the SLA end stored
        slaReportService.save(new RemediationPlanSlaReport().setRemediationPlan(ended).setApplicableNum(5).setCompliantNum(3));

        // the next scheduled run; the marker plan comes after the ended one, so its report means the run is done
        slaReportService.checkAndSaveSlaState(List.of(ended, marker));
        awaitReport(marker);
        // No polling is needed here, because the marker's report shows the run has finished.
        RemediationPlanSlaReport endedReport = slaReportService.findByRemediationPlan(ended);
        // The plan has no computers, and the first test shows that a fresh count for such a plan
        // is zero. Getting 5 and 3 back therefore means the run did not recount them.
        assertThat(endedReport.getApplicableNum()).isEqualTo(5);
        assertThat(endedReport.getCompliantNum()).isEqualTo(3);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), and returns the first report found.
     * If none appears, it fails with the plan's name.
     */
    private RemediationPlanSlaReport awaitReport(RemediationPlan plan) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            RemediationPlanSlaReport report = slaReportService.findByRemediationPlan(plan);
            if (report != null) {
                return report;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no SLA report stored for " + plan.getName());
    }
}
