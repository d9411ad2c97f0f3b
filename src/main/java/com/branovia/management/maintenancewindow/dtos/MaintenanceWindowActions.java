/*
 * Lists the two actions an UpdateMaintenanceToServersDto can carry: assign or unassign.
 */
package com.branovia.management.maintenancewindow.dtos;

public enum MaintenanceWindowActions {
    ASSIGN,
    UNASSIGN
}
