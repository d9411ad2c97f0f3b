package com.branovia.management.metadata.filters.entities;

/**
 * One value a filter field accepts, with the name shown for it.
 */
public class FilterFieldValidValue {

    private String value;
    private String displayName;

    public String getValue() {
        return value;
    }

    public FilterFieldValidValue setValue(String value) {
        this.value = value;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FilterFieldValidValue setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
}
