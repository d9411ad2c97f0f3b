/*
 * Base for single-value field definitions: it holds the JPA field name and null-value strategy
 * given at construction, and subclasses turn a JSON node into a comparable literal of type T.
 */
package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

public abstract class SimpleFieldSearchDef<T extends Comparable<T>> implements FieldSearchDef{
    private String jpaFieldName;
    private NullValueStrategy nullValueStrategy;

    protected SimpleFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
        this.jpaFieldName = jpaFieldName;
        this.nullValueStrategy = nullValueStrategy;
    }

    public String getJpaFieldName() {
        return jpaFieldName;
    }

    public NullValueStrategy getNullValueStrategy() {
        return this.nullValueStrategy;
    }

    public abstract T asLiteral(JsonNode valueNode);

    /**
     * Runs the full conversion and discards the result, so asLiteral must signal an unconvertible
     * node by returning null; an exception would propagate out of isLiteral instead of yielding
     * false.
     */
    public boolean isLiteral(JsonNode valueNode) {
        return asLiteral(valueNode) != null;
    }
}
