/*
 * Lists the two actions that place or lift a suspension.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionAction {

    SUSPEND, UNSUSPEND

}
