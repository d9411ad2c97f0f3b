/*
 * Pairs a Properties constant with its value as text, and the setters return this for chaining; no
 * conversion of the text to a typed value happens here.
 */
package com.branovia.management.settings.dtos;

import com.branovia.management.settings.services.CommonSettingsService.Properties;

/**
 * One common setting: which property and its value as text.
 */
public class PropertyDto {
    private Properties name;
    private String value;

    public Properties getName() {
        return name;
    }

    public PropertyDto setName(Properties name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PropertyDto setValue(String value) {
        this.value = value;
        return this;
    }
}
