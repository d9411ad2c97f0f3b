package com.branovia.patchgovernance.entities;

/**
 * Status of the external ticket opened for a remediation plan; stored by constant name.
 */
public enum PgExternalTicketStatus {
    OPENED,
    APPROVED,
    REJECTED,
    CANCELLED,
    FAILED,
    DONE
}
