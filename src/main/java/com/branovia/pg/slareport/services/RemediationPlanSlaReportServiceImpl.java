/*
 * Keeps and reads per-plan SLA report rows. checkAndSaveSlaState runs in the background as the
 * system user, giving each plan a row and freezing its applicable and compliant endpoint counts
 * once the SLA end time is reached. readReportsForDates queries rows by SLA start or end date,
 * then filters them for the logged-in user: live-plan rows by the plan view check, snapshot rows
 * by creator. getCurrentCounters derives both counts from the compliance report and feeds the
 * freeze step and the controller's live columns.
 */
package com.branovia.pg.slareport.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;
import com.branovia.pg.slareport.repositories.RemediationPlanSlaReportRepository;
import com.branovia.utils.Pair;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class RemediationPlanSlaReportServiceImpl implements RemediationPlanSlaReportService {
    private static final Logger logger = LoggerFactory.getLogger(RemediationPlanSlaReportServiceImpl.class);
    private ComplianceReportService complianceReportService;
    private RemediationPlanSlaReportRepository slaReportRepository;
    private TimeService timeService;
    private AsyncContext asyncContext;
    private RemediationService remediationService;
    private AuthorizationService authorizationService;

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    /**
     * A lazy proxy is injected here and for the compliance report service, so those beans are
     * resolved on first call rather than when this service is built.
     */
    @Autowired
    @Lazy
    public void setRemediationService(RemediationService remediationService) {
        this.remediationService = remediationService;
    }

    @Autowired
    public void setAsyncContext(AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    @Autowired
    @Lazy
    public void setComplianceReportService(ComplianceReportService complianceReportService) {
        this.complianceReportService = complianceReportService;
    }

    @Autowired
    public void setSlaReportRepository(RemediationPlanSlaReportRepository slaReportRepository) {
        this.slaReportRepository = slaReportRepository;
    }

    @Autowired
    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlanSlaReport> readReportsForDates(Date from, Date to, boolean start) {
        List<RemediationPlanSlaReport> list;
        // True selects the SLA start-date query, false the end-date query; both bounds inclusive.
        if (start)
            list = slaReportRepository.findByStartDateBetween(from, to);
        else
            list = slaReportRepository.findByEndDateBetween(from, to);
        // An empty result returns before the logged-in user is read.
        if (list.isEmpty())
            return list;
        List<RemediationPlanSlaReport> res = new LinkedList<>();
        AppUser appUser = authorizationService.readLoggedInUser();
        for (RemediationPlanSlaReport rep : list) {
            if (rep.getRemediationPlan() != null) {
                try {
                    // A thrown PermissionException excludes the row; a normal return keeps it.
                    remediationService.verifyCanViewOrManageRp(rep.getRemediationPlan(), "", appUser, false);
                    res.add(rep);
                } catch (PermissionException e) {
                    // user may not view this plan; leave it out
                }
                // Rows with a live plan are decided by the check alone and never reach the
                // snapshot rule.
                continue;
            }
            // Snapshot rows are kept only for the user who created the snapshot; rows with neither
            // link are dropped.
            if (rep.getRemediationPlanSnapshot() != null &&
                    appUser.equals(rep.getRemediationPlanSnapshot().getCreatedBy()))
                res.add(rep);
        }
        return res;
    }

    @Async
    @PermitAll
    @Transactional
    public void checkAndSaveSlaState(List<RemediationPlan> plans) {
        // The whole loop runs under the system user via asyncContext, on an executor thread
        // because of @Async.
        asyncContext.runAsSystemUser(() -> {
            try {
                long now = timeService.readCurrentTimeMs();
                for (RemediationPlan plan : plans) {
                    RemediationPlanSlaReport report = slaReportRepository.findByRemediationPlan(plan);
                    // Reuses the plan's existing row or makes an unsaved one, so repeated runs
                    // update one row per plan.
                    if (report == null)
                        report = new RemediationPlanSlaReport().setRemediationPlan(plan);
                    // Counters are frozen once the SLA end time is reached, inclusive: end 1000
                    // and now 1000 freezes them. Earlier runs leave the counts as they are, which
                    // is null for a new row. Later runs keep the frozen counts.
                    if (plan.getSlaEndDate().getTime() <= now && report.getApplicableNum() == null) {
                        Pair<Integer, Integer> currentCounters = getCurrentCounters(plan);
                        report.setApplicableNum(currentCounters.getFirst()).setCompliantNum(currentCounters.getSec());
                    }
                    // Saved on every run even when unchanged, so each plan passed in has a row
                    // after its first run.
                    slaReportRepository.save(report);
                }
            } catch (PermissionException e) {
                // A PermissionException from the counters ends the loop; plans after the failing
                // one are not handled in this run and only the message is logged.
                logger.error(e.getMessage());
            }
        });
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Pair<Integer, Integer> getCurrentCounters(RemediationPlan plan) throws PermissionException {
        ComplianceReport complianceReport = complianceReportService.getComplianceReport(plan.getId(), false);
        // First is applicable (compliant plus non-compliant), second is compliant; 7 compliant and
        // 3 non-compliant give (10, 7).
        return new Pair<>(
                complianceReport.getCompliantQty() + complianceReport.getNonCompliantQty(),
                complianceReport.getCompliantQty()
        );
    }

    @PermitAll
    @Transactional(readOnly = true)
    public RemediationPlanSlaReport findByRemediationPlan(RemediationPlan plan) {
        // Returns the plan's single row, or null when none is stored yet.
        return slaReportRepository.findByRemediationPlan(plan);
    }

    @PermitAll
    @Transactional
    public void delete(RemediationPlanSlaReport slaReport) {
        slaReportRepository.delete(slaReport);
    }

    @PermitAll
    @Transactional
    public RemediationPlanSlaReport save(RemediationPlanSlaReport slaReport) {
        return slaReportRepository.save(slaReport);
    }
}
