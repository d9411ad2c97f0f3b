/*
 * Names where a maintenance window came from, each with a display label returned by getPrettyName.
 */
package com.branovia.management.maintenancewindow.entities;

public enum MaintenanceWindowSource {
    SNOW("ServiceNow"),
    INTERNAL("Internal");

    private final String prettyName;

    MaintenanceWindowSource(String prettyName) {
        this.prettyName = prettyName;
    }
    public String getPrettyName() {
        return prettyName;
    }
}
