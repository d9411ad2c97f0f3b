/*
 * Gives the two recorded causes of a suspension: user request or pending reboot.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionReason {

    USER_SUSPENSION, PENDING_REBOOT

}
