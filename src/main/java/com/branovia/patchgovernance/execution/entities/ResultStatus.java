/*
 * Outcome values, stored by name in the RESULT_STATUS columns.
 */
package com.branovia.patchgovernance.execution.entities;

public enum ResultStatus {
    OK,
    FAILED,
    FAILED_PARTIALLY,
    CANCELLED;
}
