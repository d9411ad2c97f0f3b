package com.branovia.model.shared;

/**
 * The VMware tools status of a virtual machine.
 */
public enum VmToolsStatus {
    TOOLS_NOT_INSTALLED,
    TOOLS_NOT_RUNNING,
    TOOLS_OLD,
    TOOLS_OK
}
