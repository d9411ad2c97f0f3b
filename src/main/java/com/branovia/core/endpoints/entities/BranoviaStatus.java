package com.branovia.core.endpoints.entities;

/**
 * Single endpoint status produced by BranoviaStatusConverter from four separate state values.
 */
public enum BranoviaStatus {

    NOT_INSTALLED,
    UNTESTED,
    CONNECTED,
    ERROR,

    // status not available
    NO_STATUS

}
