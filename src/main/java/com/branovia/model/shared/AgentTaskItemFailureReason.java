/*
 * Enumerates five reasons an agent task item can be marked as failed.
 */
package com.branovia.model.shared;

public enum AgentTaskItemFailureReason {
    UNDEFINED,
    INVALID_CREDENTIALS,
    UNSUPPORTED_OS,
    ENDPOINT_POWERED_OFF,
    OTHER
}
