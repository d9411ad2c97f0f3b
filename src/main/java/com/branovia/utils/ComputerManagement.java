/*
 * Lists the management modes a computer can be in.
 */
package com.branovia.utils;

public enum ComputerManagement {

    MANAGED,
    VULNERABILITY_PARSER,
    PARTIAL;
}
