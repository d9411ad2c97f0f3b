/*
 * Carries one computer's compliance figures within a remediation plan: its identity, an update
 * status and three update counts. Each setter returns this, so a row is built in one chained
 * expression. Values are stored as given, with no check between the counts, so any relation such
 * as installed plus failed not exceeding applicable is up to the caller.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

/**
 * Compliance data of one computer in a remediation plan.
 */
public class RemediationPlanComputerComplianceDataDto {

    /**
     * Boxed Long, so the id stays null until it is set.
     */
    private Long computerId;
    private String computerName;
    /**
     * Null until set, since nothing gives the status a default.
     */
    private EndpointUpdateStatus status;
    /**
     * The three counts are primitive ints, so counts that are never set read as 0 rather than
     * null.
     */
    private int applicableUpdates;
    private int installedUpdates;
    private int failedUpdates;

    public Long getComputerId() {
        return computerId;
    }

    public RemediationPlanComputerComplianceDataDto setComputerId(Long computerId) {
        this.computerId = computerId;
        return this;
    }

    public String getComputerName() {
        return computerName;
    }

    public RemediationPlanComputerComplianceDataDto setComputerName(String computerName) {
        this.computerName = computerName;
        return this;
    }

    public EndpointUpdateStatus getStatus() {
        return status;
    }

    public RemediationPlanComputerComplianceDataDto setStatus(EndpointUpdateStatus status) {
        this.status = status;
        return this;
    }

    public int getApplicableUpdates() {
        return applicableUpdates;
    }

    public RemediationPlanComputerComplianceDataDto setApplicableUpdates(int applicableUpdates) {
        this.applicableUpdates = applicableUpdates;
        return this;
    }

    public int getInstalledUpdates() {
        return installedUpdates;
    }

    public RemediationPlanComputerComplianceDataDto setInstalledUpdates(int installedUpdates) {
        this.installedUpdates = installedUpdates;
        return this;
    }

    public int getFailedUpdates() {
        return failedUpdates;
    }

    public RemediationPlanComputerComplianceDataDto setFailedUpdates(int failedUpdates) {
        this.failedUpdates = failedUpdates;
        return this;
    }
}
