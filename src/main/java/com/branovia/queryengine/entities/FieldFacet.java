package com.branovia.queryengine.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of the matching entities per value of one field (or of several comma-joined fields).
 */
public class FieldFacet {
    private String name;
    private Map<Object, Long> values = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Object, Long> getValues() {
        return values;
    }

    public void setValues(Map<Object, Long> values) {
        this.values = values;
    }

    public void addValue(Object value, Long count) {
        values.put(value, count);
    }
}
