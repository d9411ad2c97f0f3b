/*
 * Jackson binding for one ServiceNow server record, where sys_id and name are required. The
 * maintenance_schedule reference is reduced to its value, which the update service uses as a
 * maintenance window's external id.
 */
package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SNowStandaloneServer {
    @JsonProperty(value ="sys_id", required = true)
    public String sysId;
    @JsonProperty(value ="name", required = true)
    public String name;
    @JsonProperty("maintenance_schedule")
    public InnerMaintenanceSchedule maintenanceSchedule;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class InnerMaintenanceSchedule {
        @JsonProperty(value ="value", required = true)
        public String sysId = "";
    }
}
