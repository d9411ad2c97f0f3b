/*
 * Lists the seven states an automation task activity can be reported in.
 */
package com.branovia.automation.tasks.dtos;

public enum AutomationTaskActivityState {
    SUCCEEDED,
    FAILED,
    IN_PROGRESS,
    PENDING,
    CANCELLED,
    ERROR,
    COMPLETED
}
