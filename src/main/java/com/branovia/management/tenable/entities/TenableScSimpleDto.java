/*
 * The base for Tenable.sc list items. The fluent setters return TenableScSimpleDto, so in a chain
 * on a subclass the calls after setId or setName see only base methods; e.g.
 * setId("1").setDescription(...) does not compile on a severity.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An item of a Tenable.sc list (plugin family, repository): its id and name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenableScSimpleDto {
    /**
     * The id is a String, so Jackson turns a numeric JSON id into its text.
     */
    @JsonProperty(value = "id")
    private String id;
    @JsonProperty(value = "name")
    private String name;

    public String getId() {
        return id;
    }

    public TenableScSimpleDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public TenableScSimpleDto setName(String name) {
        this.name = name;
        return this;
    }
}
