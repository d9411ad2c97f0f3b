/*
 * Holds one key with an untyped value, the entry type of a management service's variables list.
 */
package com.branovia.dtos;

public class ManagementServicePropertyDto extends BaseDto<ManagementServicePropertyDto> {
    private String key;
    /**
     * Declared as Object, so readers must check or cast the type.
     */
    private Object value;

    public String getKey() {
        return key;
    }

    public ManagementServicePropertyDto setKey(String key) {
        this.key = key;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public ManagementServicePropertyDto setValue(Object value) {
        this.value = value;
        return this;
    }
}
