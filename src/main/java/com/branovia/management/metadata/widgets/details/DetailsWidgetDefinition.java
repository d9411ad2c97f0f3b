/*
 * Holds a details widget's name, title and field definitions, filled through chained setters that
 * each return the same instance; any of the three left null is omitted from serialized output.
 */
package com.branovia.management.metadata.widgets.details;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Defines the structure of the configuration options that can be applied to the details widget.
 * Data object for serialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class DetailsWidgetDefinition {

    private String name;
    private String title;
    private List<DetailsWidgetFieldDefinition> fields;

    public String getName() {
        return name;
    }

    public DetailsWidgetDefinition setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DetailsWidgetDefinition setTitle(String title) {
        this.title = title;
        return this;
    }

    public List<DetailsWidgetFieldDefinition> getFields() {
        return fields;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getFields.
     */
    public DetailsWidgetDefinition setFields(List<DetailsWidgetFieldDefinition> fields) {
        this.fields = fields;
        return this;
    }
}
