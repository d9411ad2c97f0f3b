/*
 * Serves an SLA report as a CSV download for a date window. Missing parameters are defaulted, the
 * service returns only rows the caller may see, and each row is mapped to a DTO from its live plan
 * or, failing that, from its snapshot. The DTO list is written to a file and streamed back in the
 * response. Plan-based rows mix counts frozen at SLA end with status and counts computed at
 * request time.
 */
package com.branovia.pg.slareport.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.RemediationPlanSlaReportDto;
import com.branovia.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance/sla-report", produces = "application/json")
public final class RemediationPlanSlaReportController {
    @Autowired
    private RemediationPlanSlaReportService reportService;
    @Autowired
    private ComplianceReportService complianceReportService;
    @Autowired
    private ReportUtil reportUtil;

    /**
     * from and to are epoch milliseconds; start picks filtering on SLA start date when true, and
     * on SLA end date when false or absent.
     */
    @RequestMapping(method = RequestMethod.GET, value = "csv")
    public void downloadReport(HttpServletResponse response, @RequestParam(required = false) Long from, @RequestParam(required = false) Long to,
                               @RequestParam(required = false) Boolean start) throws IOException, PermissionException {
        // With neither bound given, both default to the request time, so the window covers only
        // that moment.
        if (from == null)
            from = System.currentTimeMillis();
        if (to == null)
            to = System.currentTimeMillis();
        if (start == null)
            start = false;

        List<RemediationPlanSlaReport> remediationPlanSlaReports = reportService.readReportsForDates(new Date(from), new Date(to), start);
        List<RemediationPlanSlaReportDto> reportDtos = new ArrayList<>();
        for (RemediationPlanSlaReport remediationPlanSlaReport : remediationPlanSlaReports) {
            RemediationPlanSlaReportDto convert = convert(remediationPlanSlaReport);
            // Rows linked to neither a plan nor a snapshot convert to null and are left out of the
            // file.
            if (convert != null)
                reportDtos.add(convert);
        }
        File rpSlaReport = reportUtil.createRPSlaReport(reportDtos);
        reportUtil.sendReport(rpSlaReport, response);
    }

    /**
     * A live plan takes precedence when a row links both a plan and a snapshot.
     */
    private RemediationPlanSlaReportDto convert(RemediationPlanSlaReport report) throws PermissionException {
        RemediationPlan plan = report.getRemediationPlan();
        if (plan != null)
            return convertFromPlan(report, plan);
        RemediationPlanSnapshot snapshot = report.getRemediationPlanSnapshot();
        if (snapshot != null)
            return convertFromSnapshot(report, snapshot);
        return null;
    }

    private RemediationPlanSlaReportDto convertFromPlan(RemediationPlanSlaReport report, RemediationPlan plan) throws PermissionException {
        RemediationPlanSlaReportDto dto = new RemediationPlanSlaReportDto();
        dto.setRpId(plan.getId());
        dto.setRpName(plan.getName());
        dto.setRpDesc(plan.getDescription());
        RemediationPlanStatus status = complianceReportService.resolveStatus(plan);
        dto.setRpStatus(status.getPrettyName());
        dto.setEmergency(plan.isEmergencyPlan());
        dto.setCreationTime(plan.getCreationTime());
        dto.setActivationTime(plan.getActivationTime());
        dto.setApprovalTime(plan.getApprovalTime());
        dto.setSlaStartDate(plan.getSlaStartDate());
        dto.setSlaEndDate(plan.getSlaEndDate());
        // Derived from the resolved status rather than stored: only PENDING and
        // SENT_FOR_ITSM_APPROVAL set it.
        dto.setWaitingForApproval(status == RemediationPlanStatus.PENDING || status == RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL);
        Pair<Integer, Integer> currentCounters = reportService.getCurrentCounters(plan);
        // Applicable prefers the count frozen at SLA end and falls back to the live one; compliant
        // is always live, and SLA-end compliant stays null until frozen. Example: stored 10/7 with
        // live 12/9 gives applicable 10, compliant 9, SLA-end compliant 7.
        dto.setApplicableEps(report.getApplicableNum() == null ? currentCounters.getFirst() : report.getApplicableNum());
        dto.setCompliantEps(currentCounters.getSec());
        dto.setSlaEndCompliantEPs(report.getCompliantNum());
        return dto;
    }

    /**
     * Snapshots stand for deleted plans, so status is fixed to Deleted, the snapshot time becomes
     * the deletion time, and only stored counts are reported.
     */
    private RemediationPlanSlaReportDto convertFromSnapshot(RemediationPlanSlaReport report, RemediationPlanSnapshot plan) {
        RemediationPlanSlaReportDto dto = new RemediationPlanSlaReportDto();
        dto.setRpId(plan.getRemediationPlanId());
        dto.setRpName(plan.getName());
        dto.setRpDesc(plan.getDescription());
        dto.setRpStatus("Deleted");
        dto.setEmergency(plan.isEmergencyPlan());
        dto.setCreationTime(plan.getCreationTime());
        dto.setActivationTime(plan.getActivationTime());
        dto.setApprovalTime(plan.getApprovalTime());
        dto.setDeletionTime(plan.getSnapshotTime());
        dto.setSlaStartDate(plan.getSlaStartDate());
        dto.setSlaEndDate(plan.getSlaEndDate());
        dto.setApplicableEps(report.getApplicableNum());
        dto.setCompliantEps(null);
        dto.setSlaEndCompliantEPs(report.getCompliantNum());
        return dto;
    }
}
