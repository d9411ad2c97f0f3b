/*
 * Snapshot form of a rule's condition: whether something should exist or should not.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public enum ComplianceConditionSnapshotDto {
    SHOULD_EXIST, SHOULD_NOT_EXIST;

}
