/*
 * Two-valued outcome of an automation activity: success or failure.
 */
package com.branovia.automation.tasks.entities;

public enum AutomationActivityExitStatus {
    SUCCESS,
    FAILURE
}
