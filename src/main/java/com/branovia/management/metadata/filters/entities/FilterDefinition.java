/*
 * Holds a named filter and its list of field definitions; setters return the same instance so that
 * calls can be chained.
 */
package com.branovia.management.metadata.filters.entities;

import java.util.List;

public class FilterDefinition {

    private String name;

    private List<FilterFieldDefinition> fields;

    public String getName() {
        return name;
    }

    public FilterDefinition setName(String name) {
        this.name = name;
        return this;
    }

    public List<FilterFieldDefinition> getFields() {
        return fields;
    }

    /**
     * Assigns the list that getFields returns, storing the caller's reference as given.
     */
    public FilterDefinition setColumns(List<FilterFieldDefinition> fields) {
        this.fields = fields;
        return this;
    }
}
