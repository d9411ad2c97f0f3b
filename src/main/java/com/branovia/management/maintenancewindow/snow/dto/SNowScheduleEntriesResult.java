package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON response from ServiceNow wrapper class.
 */
public class SNowScheduleEntriesResult {
    /**
     * The list response nests all schedule entries under the "result" array.
     */
    @JsonProperty(value ="result", required = true)
    public SNowScheduleEntry[] array;
}
