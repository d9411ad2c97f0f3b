/*
 * Two post-execution actions: setting or removing a reboot suspension.
 */
package com.branovia.automation.tasks.entities;

public enum TaskPostExecutionAction {
    SET_REBOOT_SUSPENSION,
    REMOVE_REBOOT_SUSPENSION
}
