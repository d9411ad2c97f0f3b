package com.branovia.queryengine.entities;

/**
 * Direction of one sort field of a {@link JsonQuery}.
 */
public enum SortDirection {
    ASCENDING, DESCENDING
}
