/*
 * Lists the approval states of a patch, each with a display name, and maps status strings reported
 * by a script onto these states.
 */
package com.branovia.patchgovernance.entities;

public enum ApprovalStatus {

    UNAPPROVED("Not Approved"),
    APPROVED_INSTALL("Install"),
    APPROVED_REMOVE("Remove"),
    DECLINED("Decline"),
    MIXED("Mixed"),
    UNKNOWN("Unknown");

    private final String prettyName;

    ApprovalStatus(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * "NotApproved" maps to null, not to UNAPPROVED, so callers must handle null. An unrecognised
     * string maps to UNKNOWN. A null argument makes the string switch throw NullPointerException.
     */
    public static ApprovalStatus getFromScriptStatusBefore(String statusBefore) {

        switch (statusBefore) {
            case "Install":
                return APPROVED_INSTALL;
            case "NotApproved":
                return null;
            case "Uninstall":
                return APPROVED_REMOVE;
            case "Declined":
                return DECLINED;
            default:
                return UNKNOWN;
        }
    }
}
