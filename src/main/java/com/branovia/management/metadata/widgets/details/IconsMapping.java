/*
 * Pairs a field name with a string-to-string map under imageSrc; either one left null is omitted
 * when serialized.
 */
package com.branovia.management.metadata.widgets.details;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class IconsMapping {

    private String fieldName;
    private Map<String, String> imageSrc;

    public String getFieldName() {
        return fieldName;
    }

    public IconsMapping setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public Map<String, String> getImageSrc() {
        return imageSrc;
    }

    /**
     * Stores the given map reference itself, so later changes to it show through getImageSrc.
     */
    public IconsMapping setImageSrc(Map<String, String> imageSrc) {
        this.imageSrc = imageSrc;
        return this;
    }
}
