/*
 * Alert delivery choices: none, SNMP or e-mail.
 */
package com.branovia.model.shared;

public enum AlertOption {
    NONE,
    SNMP,
    EMAIL;
}
