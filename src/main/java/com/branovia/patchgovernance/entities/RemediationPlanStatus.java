package com.branovia.patchgovernance.entities;

/**
 * Persisted by constant name in the STATUS column, so renaming a constant breaks stored rows.
 * Pretty names are not unique: PENDING_CANCEL and PENDING_CANCEL_ARCHIVE both read "Cancellation",
 * so a display name cannot be mapped back to one constant.
 */
public enum RemediationPlanStatus {
    PENDING_CONFIGURATION("Missing Configuration"),
    NEW ("Activation Required"),
    PENDING("Pending ITSM Approval"),
    SENT_FOR_ITSM_APPROVAL("Sent for approval"),//RP sent and waiting for ITSM approval
    ITSM_APPROVED("Approved"),//ITSM approved
    WSUS_SYNC ("Updating WSUS"),
    WSUS_SYNC_SUCCEEDED("WSUS  updated"),//after successful complete WSUS sync
    WSUS_SYNC_FAILED("Failed to update WSUS"),//in case of WSUS failed
    WSUS_SYNC_SKIPPED("Waiting to start"),//In case WSUS sync postponed
    IN_PROGRESS("Executing"),
    COMPLETED("Done"),
    CANCELLED("Cancelled by user"), //user cancelled
    AUTO_CANCELLED("Cancelled by Policy Manager"),
    REJECTED("Rejected by ITSM"),//ITSM rejected RP
    PENDING_CANCEL("Cancellation"),
    PENDING_CANCEL_ARCHIVE("Cancellation"),
    WAITING_FOR_EXECUTION("Pending Execution"),
    PENDING_MANUAL_APPROVAL("Pending manual approval");//waiting for manual approval

    private final String prettyName;

    RemediationPlanStatus(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }
}
