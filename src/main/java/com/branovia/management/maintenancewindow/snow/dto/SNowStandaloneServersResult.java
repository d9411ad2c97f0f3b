package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON response from ServiceNow wrapper class.
 */
public class SNowStandaloneServersResult {
    /**
     * The server list response nests all servers under the "result" array.
     */
    @JsonProperty(value ="result", required = true)
    public SNowStandaloneServer[] array;
}
