/*
 * Phase of a workflow run, stored by name in EXECUTION_TYPE.
 */
package com.branovia.patchgovernance.execution.entities;

public enum WorkFlowExecutionType {
    PRE_PATCHING,
    POST_PATCHING,
    APPLY_UPDATES,
    APPLY_UPDATES_PART;
}
