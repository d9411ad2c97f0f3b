package com.branovia.queryengine.entities;

/**
 * One sort criterion of a {@link JsonQuery}: a search field name and its direction.
 */
public class SortField {
    private final String fieldName;
    private final SortDirection direction;

    public SortField(String fieldName, SortDirection direction) {
        this.fieldName = fieldName;
        this.direction = direction;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortDirection getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return fieldName + ":" + direction;
    }
}
