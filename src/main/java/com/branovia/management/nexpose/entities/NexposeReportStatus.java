/*
 * Report states; NexposeReport stores them by name, not ordinal.
 */
package com.branovia.management.nexpose.entities;

public enum  NexposeReportStatus {
    ABORTED, FAILED, COMPLETE, RUNNING, UNKNOWN
}
