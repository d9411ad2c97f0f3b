/*
 * Plain holder grouping one compliance report: per-operating-system server counts, a tally of
 * remediation plans by state, and the date the report stands for. It has no logic, and fields left
 * unset stay null.
 */
package com.branovia.patchgovernance.entities.compliance;

import java.util.Date;
import java.util.List;

public class ComplianceSummary {
    private List<ServerOsComplianceSummary> serversCompliance;
    private RemediationPlansStateCount remediationPlansStateCount;
    private Date reportDate;

    public List<ServerOsComplianceSummary> getServersCompliance() {
        return serversCompliance;
    }

    public void setServersCompliance(List<ServerOsComplianceSummary> serversCompliance) {
        this.serversCompliance = serversCompliance;
    }

    public RemediationPlansStateCount getRemediationPlansStateCount() {
        return remediationPlansStateCount;
    }

    public void setRemediationPlansStateCount(RemediationPlansStateCount remediationPlansStateCount) {
        this.remediationPlansStateCount = remediationPlansStateCount;
    }

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }
}
