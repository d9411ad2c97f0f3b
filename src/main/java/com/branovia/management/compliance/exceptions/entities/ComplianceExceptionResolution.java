/*
 * Values for ComplianceException's resolution column, stored by constant name, so renaming a
 * constant orphans existing rows.
 */
package com.branovia.management.compliance.exceptions.entities;

public enum ComplianceExceptionResolution {
    UNRESOLVED,
    SCHEDULED,
    AUTOMATICALLY_RESOLVED,
    FIXED,
    REMEDIATION_FAILED,
    PLATFORM_MISMATCH,
    RULE_DISABLED,
    RULE_DELETED,
    SERVER_DELETED,
    EVOLVED,
    IGNORED,
    DUPLICATED
}
