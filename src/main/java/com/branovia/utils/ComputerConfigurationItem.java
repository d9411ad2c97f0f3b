/*
 * Maps a named configuration window with start and end times, read as strings from JSON. The
 * snake_case properties start_time and end_time bind to the camelCase fields, while name keeps its
 * default mapping. Setters return the instance for chaining.
 */
package com.branovia.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ComputerConfigurationItem {

    String name;
    @JsonProperty("start_time")
    String startTime;
    @JsonProperty("end_time")
    String endTime;

    public String getName() {
        return name;
    }

    public ComputerConfigurationItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getStartTime() {
        return startTime;
    }

    public ComputerConfigurationItem setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getEndTime() {
        return endTime;
    }

    public ComputerConfigurationItem setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null inside the quotes.
        return "Computer configuration: " +
                "name='" + name + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'';
    }


}
