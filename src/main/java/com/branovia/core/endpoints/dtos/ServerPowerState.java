/*
 * Lists the power states a server can report, including UNKNOWN.
 */
package com.branovia.core.endpoints.dtos;

public enum ServerPowerState {
    ON,
    OFF,
    SUSPENDED,
    UNKNOWN;
}
