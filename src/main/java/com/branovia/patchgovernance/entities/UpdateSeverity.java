/*
 * Severity levels of an update; UpdatePatch stores them by constant name, so renaming one breaks
 * stored rows.
 */
package com.branovia.patchgovernance.entities;

public enum UpdateSeverity {
    UNSPECIFIED,
    LOW,
    MODERATE,
    IMPORTANT,
    CRITICAL
}
