/*
 * Four lifecycle states for a sequence plan, from new to completed.
 */
package com.branovia.patchgovernance.entities;

public enum SequencePlanStatus {
    NEW,
    ACTIVE,
    CANCELLED,
    COMPLETED
}
