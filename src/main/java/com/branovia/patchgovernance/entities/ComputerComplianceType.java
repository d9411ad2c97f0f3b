/*
 * Scope values for ComputerCompliance.type, stored by name; RP is the default there.
 */
package com.branovia.patchgovernance.entities;

public enum ComputerComplianceType {
    RP,
    RP_ALL_NOT_NEW,
    ALL
}
