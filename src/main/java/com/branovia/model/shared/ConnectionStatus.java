/*
 * Five connection health states, including running with errors and deactivated.
 */
package com.branovia.model.shared;

public enum ConnectionStatus {
    OK,
    ERROR,
    RUNNING_WITH_ERRORS,
    UNKNOWN,
    DEACTIVATED
}
