package com.branovia.management.maintenancewindow.snow.dto;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A ServiceNow cmn_schedule record: the maintenance schedule a server points at.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SNowMaintenanceShedule {
    @JsonProperty("sys_id")
    public String sysId;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String description;
    @JsonProperty("time_zone")
    public String timeZone;

    /**
     * A new, unsaved window from ServiceNow, keyed by the schedule's sys_id.
     */
    public MaintenanceWindow toMaintenanceWindow() {
        return new MaintenanceWindow(name, sysId, description, timeZone, MaintenanceWindowSource.SNOW);
    }

    @Override
    public String toString() {
        return "SNowMaintenanceShedule{sysId='" + sysId + "', name='" + name + "', timeZone='" + timeZone + "'}";
    }
}
