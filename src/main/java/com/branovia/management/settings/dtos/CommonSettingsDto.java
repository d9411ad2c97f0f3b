/*
 * Holds a list of PropertyDto entries, and its setters return this so calls can be chained.
 */
package com.branovia.management.settings.dtos;

import java.util.LinkedList;
import java.util.List;

public class CommonSettingsDto {

    /**
     * Starts as an empty list, so addProperty works without first calling setProperties.
     */
    List<PropertyDto> properties = new LinkedList<>();

    public List<PropertyDto> getProperties() {
        return properties;
    }

    /**
     * Stores the caller's list itself, so later changes through either reference affect the other.
     */
    public CommonSettingsDto setProperties(List<PropertyDto> properties) {
        this.properties = properties;
        return this;
    }

    public CommonSettingsDto addProperty(PropertyDto property) {
        properties.add(property);
        return this;
    }
}
