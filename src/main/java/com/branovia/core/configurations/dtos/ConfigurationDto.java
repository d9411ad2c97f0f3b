/*
 * Holds one configuration entry's id, key and value as a plain data object; each setter returns
 * the same instance, so calls can be chained, as in new ConfigurationDto().setKey(k).setValue(v).
 */
package com.branovia.core.configurations.dtos;

public class ConfigurationDto {
    Long id;

    String key;
    String value;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ConfigurationDto setId(final Long id) {
        this.id = id;
        return this;
    }

    public ConfigurationDto setKey(final String key) {
        this.key = key;
        return this;
    }

    public ConfigurationDto setValue(final String value) {
        this.value = value;
        return this;
    }
}
