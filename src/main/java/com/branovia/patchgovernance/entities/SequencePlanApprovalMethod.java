/*
 * Two approval methods for a sequence plan: manual or automatic.
 */
package com.branovia.patchgovernance.entities;

public enum SequencePlanApprovalMethod {

    MANUAL, AUTOMATIC
}
