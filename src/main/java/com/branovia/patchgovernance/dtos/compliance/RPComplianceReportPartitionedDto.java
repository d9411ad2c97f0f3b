/*
 * Carries one plan's compliance report, with its computers split into two lists; it has only
 * getters and setters and no logic.
 */
package com.branovia.patchgovernance.dtos.compliance;

import java.util.List;

/**
 * Compliance report of a remediation plan, partitioned into compliant and non-compliant computers.
 */
public class RPComplianceReportPartitionedDto {

    private Long remediationPlanId;
    /**
     * Both lists start null, and nothing here keeps them disjoint or checks that together they
     * cover the plan's computers.
     */
    private List<ComputerComplianceDto> compliant;
    private List<ComputerComplianceDto> nonCompliant;

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public void setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
    }

    public List<ComputerComplianceDto> getCompliant() {
        return compliant;
    }

    public void setCompliant(List<ComputerComplianceDto> compliant) {
        this.compliant = compliant;
    }

    public List<ComputerComplianceDto> getNonCompliant() {
        return nonCompliant;
    }

    public void setNonCompliant(List<ComputerComplianceDto> nonCompliant) {
        this.nonCompliant = nonCompliant;
    }
}
