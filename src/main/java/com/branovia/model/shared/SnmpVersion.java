/*
 * Lists the three SNMP protocol versions, one per constant.
 */
package com.branovia.model.shared;

public enum SnmpVersion {
    SNMP_V1,
    SNMP_V2,
    SNMP_V3;
}
