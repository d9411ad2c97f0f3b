/*
 * Describes one details-widget field: its name, display label, a hidden flag and an optional icon
 * mapping. Null strings and a null mapping are omitted when serialized, but hidden is a primitive
 * and is always written, false unless set.
 */
package com.branovia.management.metadata.widgets.details;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines the structure of the field configuration options that can be applied to the details widget.
 * Data object for serialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class DetailsWidgetFieldDefinition {

    private String fieldName;
    private String displayName;
    private boolean hidden;
    private IconsMapping icons;

    public String getFieldName() {
        return fieldName;
    }

    public DetailsWidgetFieldDefinition setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DetailsWidgetFieldDefinition setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public IconsMapping getIcons() {
        return icons;
    }

    public DetailsWidgetFieldDefinition setIcons(IconsMapping iconsMapping) {
        this.icons = iconsMapping;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Unlike the other setters this returns nothing, so it must end a setter chain or stand alone.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
