package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The severity of a Tenable.sc plugin: its name (Critical, High...) and description.
 */
public class TenableScSeverityResponseDto extends TenableScSimpleDto {
    @JsonProperty(value = "description")
    private String description;

    public String getDescription() {
        return description;
    }

    public TenableScSeverityResponseDto setDescription(String description) {
        this.description = description;
        return this;
    }
}
