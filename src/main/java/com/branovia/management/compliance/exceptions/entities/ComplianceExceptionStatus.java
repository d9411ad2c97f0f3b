/*
 * Lifecycle states of a compliance exception, stored by constant name in its STATUS column.
 */
package com.branovia.management.compliance.exceptions.entities;

public enum ComplianceExceptionStatus {
    OPEN,
    IN_PROGRESS,
    CLOSED
}
