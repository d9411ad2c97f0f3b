package com.branovia.patchgovernance.entities;

/**
 * Whether installing or removing an update reboots the endpoint; stored by constant name.
 */
public enum RebootBehavior {
    NEVER_REBOOTS,
    ALWAYS_REQUIRES_REBOOT,
    CAN_REQUEST_REBOOT
}
