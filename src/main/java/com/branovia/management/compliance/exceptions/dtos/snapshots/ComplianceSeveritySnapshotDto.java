/*
 * Three severity levels a rule snapshot records, declared in order from LOW to HIGH.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public enum ComplianceSeveritySnapshotDto {
    LOW, MEDIUM, HIGH
}
