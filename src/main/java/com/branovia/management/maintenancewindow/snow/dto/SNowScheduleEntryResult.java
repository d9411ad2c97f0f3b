package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON response from ServiceNow wrapper class.
 */
public class SNowScheduleEntryResult {
    /**
     * The single-record response nests the entry under the "result" key.
     */
    @JsonProperty(value ="result", required = true)
    public SNowScheduleEntry scheduleEntry;
}
