package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON response from ServiceNow wrapper class.
 */
public class SNowMaintenanceScheduleResult {

    /**
     * The response body nests the maintenance schedule under the "result" key.
     */
    @JsonProperty(value ="result", required = true)
    public SNowMaintenanceShedule maintenanceShedule;
}
