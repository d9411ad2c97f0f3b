/*
 * Enumerates eight failure reasons; declaration order fixes ordinals and values() order.
 */
package com.branovia.patchgovernance.entities;

public enum EndpointUpdateFailureReason {
    UNKNOWN,
    DOWNLOAD_FAILED,
    INSTALL_FAILED,
    TIMEOUT,
    REMOVE_FAILED,
    REMOVE_MISMATCH,
    EXECUTION_FAILED,
    NO_NEW_PATCHING;
}
