package com.branovia.queryengine.entities;

/**
 * How a query for "null" on a field is answered: FIELD tests the column for NULL, ENTITY tests
 * that the related object (the first segment of the dotted field) is absent.
 */
public enum NullValueStrategy {
    FIELD, ENTITY
}
