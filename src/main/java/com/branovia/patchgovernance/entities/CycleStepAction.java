/*
 * Lists the three actions a CycleStep stores by name.
 */
package com.branovia.patchgovernance.entities;

public enum CycleStepAction {
    APPROVE, WSUS_SYNC, APPLY
}
