/*
 * Mutable holder of one reported property whose setters return the instance for chaining; the
 * value stays a string whatever it represents.
 */
package com.branovia.core.installations.dtos;

import com.branovia.rest.dtos.BaseDto;

/**
 * A property an unmanaged tool reported about itself: key, value and the value's type name.
 */
public class ObservedAgentPropertyDto extends BaseDto<ObservedAgentPropertyDto> {

    private String key;
    private String value;
    /**
     * Carries only the name of the value's type; nothing here converts the value.
     */
    private String type;

    public String getKey() {
        return key;
    }

    public ObservedAgentPropertyDto setKey(final String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ObservedAgentPropertyDto setValue(final String value) {
        this.value = value;
        return this;
    }

    public String getType() {
        return type;
    }

    public ObservedAgentPropertyDto setType(final String type) {
        this.type = type;
        return this;
    }
}
