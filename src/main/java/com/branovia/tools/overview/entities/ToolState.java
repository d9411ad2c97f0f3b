/*
 * Lists the six tool states, each carrying a human-readable description returned by
 * getDescription.
 */
package com.branovia.tools.overview.entities;

public enum ToolState {

    OK("Installed and running"),
    NOT_RUNNING("Installed but not running"),
    MISSING("Not installed"),
    ERROR("Error"),
    WARNING("Warning"),
    NO_DATA("No data available");


    String description;

    ToolState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
