/*
 * Kinds of execution node. Each concrete ExecutionState reports one through getType.
 */
package com.branovia.patchgovernance.execution.entities;

public enum ExecutionType {
    REMEDIATION_CYCLE,
    WORKFLOW,
    WORKFLOW_ON_ENDPOINT,
    APPROVAL,
    WORKFLOW_ACTION,
    WSUS_SYNC;
}
