/*
 * Lists where a computer group originates: synchronized from WSUS, or internal.
 */
package com.branovia.model;

public enum ComputerGroupSource {
    WSUS,
    INTERNAL,
    ;
}
