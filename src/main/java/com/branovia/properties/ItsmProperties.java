/*
 * Holds ticket settings: text values and time offsets keyed by property name, a comma-separated
 * variable list and a timezone name. The maps start empty and are filled in place through their
 * getters.
 */
package com.branovia.properties;

import java.util.HashMap;
import java.util.Map;

public class ItsmProperties {
    private final Map<String,String> text = new HashMap<>();
    private final Map<String,String> timeOffset = new HashMap<>();
    private String variables;
    private String timezone;

    public Map<String,String> getText() {
        return text;
    }

    public Map<String,String> getTimeOffset() {
        return timeOffset;
    }

    public String getVariables() {
        // When unset, a fixed default list of three names is returned.
        if(variables == null) {
            return "cmdb_ci,start_date,end_date";
        }
        return variables;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
