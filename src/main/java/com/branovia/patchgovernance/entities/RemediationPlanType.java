/*
 * Lists four creation types; snapshots store the constant's name as text.
 */
package com.branovia.patchgovernance.entities;

public enum RemediationPlanType {
    MANUAL, AUTOMATIC, NEXPOSE_BASED, CSV_IMPORT_BASED
}
