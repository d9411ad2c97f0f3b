/*
 * Carries one update's compliance figures within a remediation plan: its identity and three counts
 * of computers. It mirrors the per-computer DTO with the roles swapped. Setters return this for
 * chaining, and the counts are stored without any check between them.
 */
package com.branovia.patchgovernance;

/**
 * Compliance data of one update in a remediation plan.
 */
public class RemediationPlanUpdateComplianceDataDto {

    /**
     * Boxed Long, so the id stays null until it is set.
     */
    private Long updateId;
    private String updateName;
    /**
     * Primitive ints, so counts that are never set read as 0.
     */
    private int applicableComputers;
    private int installedComputers;
    private int failedComputers;

    public Long getUpdateId() {
        return updateId;
    }

    public RemediationPlanUpdateComplianceDataDto setUpdateId(Long updateId) {
        this.updateId = updateId;
        return this;
    }

    public String getUpdateName() {
        return updateName;
    }

    public RemediationPlanUpdateComplianceDataDto setUpdateName(String updateName) {
        this.updateName = updateName;
        return this;
    }

    public int getApplicableComputers() {
        return applicableComputers;
    }

    public RemediationPlanUpdateComplianceDataDto setApplicableComputers(int applicableComputers) {
        this.applicableComputers = applicableComputers;
        return this;
    }

    public int getInstalledComputers() {
        return installedComputers;
    }

    public RemediationPlanUpdateComplianceDataDto setInstalledComputers(int installedComputers) {
        this.installedComputers = installedComputers;
        return this;
    }

    public int getFailedComputers() {
        return failedComputers;
    }

    public RemediationPlanUpdateComplianceDataDto setFailedComputers(int failedComputers) {
        this.failedComputers = failedComputers;
        return this;
    }
}
