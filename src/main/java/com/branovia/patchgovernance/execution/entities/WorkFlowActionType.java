/*
 * Three workflow action kinds: pre task, post task and apply-updates command.
 */
package com.branovia.patchgovernance.execution.entities;

public enum WorkFlowActionType {
    PRE_TASK,
    POST_TASK,
    APPLY_UPDATES_COMMAND;
}
