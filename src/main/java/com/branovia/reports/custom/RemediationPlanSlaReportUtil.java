/*
 * Writes the remediation-plan SLA report as fifteen cells per plan. Most missing values are shown
 * as "Unknown", the approval cell shows "Waiting" while approval is pending, and an SLA status is
 * worked out from the current time. prepareData sorts the list in place by natural ordering before
 * the rows are written.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.RemediationPlanSlaReportDto;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RemediationPlanSlaReportUtil extends CustomReportUtil<RemediationPlanSlaReportDto> {

    @Override
    public String getReportNamePrefix() {
        return "Remediation_Plans_SLA";
    }

    public void prepareData(List<RemediationPlanSlaReportDto> objects) {
        // Passing null to List.sort uses natural ordering, so the record type must be Comparable
        // or the sort fails with ClassCastException.
        objects.sort(null);
    }

    @Override
    public void writeObject(StringBuilder bld, RemediationPlanSlaReportDto obj) {
        appendObject(bld, obj.getRpId());
        appendObject(bld, obj.getRpName());
        appendObject(bld, obj.getRpDesc());
        appendObject(bld, obj.getRpStatus());
        appendObject(bld, obj.isEmergency());
        appendObject(bld, convertDate(obj.getCreationTime()));
        appendObject(bld, convertDate(obj.getActivationTime()));
        appendObject(bld, convertApprovalDate(obj.getApprovalTime(), obj.isWaitingForApproval()));
        // A missing deletion time gives an empty cell rather than "Unknown", because this call
        // skips convertDate.
        appendObject(bld, obj.getDeletionTime() == null ? "" : dateFormat.format(obj.getDeletionTime()));
        appendObject(bld, convertDate(obj.getSlaStartDate()));
        appendObject(bld, convertDate(obj.getSlaEndDate()));
        appendObject(bld, getSlaStatus(obj.getSlaStartDate(), obj.getSlaEndDate()));
        appendObject(bld, convertNum(obj.getApplicableEps()));
        appendObject(bld, convertNum(obj.getSlaEndCompliantEPs()));
        appendObject(bld, convertNum(obj.getCompliantEps()));
    }

    /**
     * The status depends on the system clock at write time, so the same plan can give different
     * results on different runs.
     */
    private String getSlaStatus(Date slaStartDate, Date slaEndDate) {
        if (slaStartDate == null || slaEndDate == null) return "Unknown";
        long currentTimeMs = System.currentTimeMillis();
        // The start is inclusive and the end is exclusive. With start 1000 ms and end 2000 ms, a
        // clock of 1000 gives "In Progress", 1999 gives "In Progress" and 2000 gives "Done".
        if (currentTimeMs < slaStartDate.getTime()) return "Pending";
        if (currentTimeMs >= slaEndDate.getTime()) return "Done";
        return "In Progress";
    }

    private String convertDate(Date time) {
        return time == null ? "Unknown" : dateFormat.format(time);
    }

    private String convertApprovalDate(Date time, boolean waitingForApproval) {
        // The waiting flag wins over any approval time that is set.
        return waitingForApproval ? "Waiting" : convertDate(time);
    }

    private String convertNum(Integer val) {
        // Only null becomes "Unknown", so a count of zero is written as "0".
        return val == null ? "Unknown" : val.toString();
    }

    public List<String> getHeader() {
        return Arrays.asList("RP ID",
                "RP Name",
                "RP Description",
                "RP Status",
                "Emergency",
                "Creation time (GMT)",
                "Activation time (GMT)",
                "Approval Time (GMT)",
                "Deletion Time (GMT)",
                "SLA Start Date (GMT)",
                "SLA End Date (GMT)",
                "SLA Status",
                "Applicable Endpoints",
                "End of SLA Compliant Endpoints",
                "Current Compliant Endpoints");
    }
}
