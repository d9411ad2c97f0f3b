/*
 * Statuses that EndpointUpdateState persists by name in its STATUS column.
 */
package com.branovia.patchgovernance.entities;

public enum EndpointUpdateStatus {

    INSTALLED,
    MISSING,
    NOT_APPROVED,
    IN_PROGRESS,
    FAILED,
    IGNORED_MISSING,
    SUPERSEDING_INSTALLED,
    VP_MISSING
}
