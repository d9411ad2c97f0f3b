package com.branovia.model.shared;

/**
 * Whether the VMware tools run in the guest.
 */
public enum VmToolsRunningStatus {
    RUNNING,
    NOT_RUNNING,
    EXECUTING_SCRIPTS
}
