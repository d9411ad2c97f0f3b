package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The filtering part of a {@link JsonQuery}: the Mongo-style JSON query on the root entity, and
 * sub-queries that must all hold as well.
 */
public class Filter {
    private final String query;
    private final List<String> subQueries = new ArrayList<>();

    public Filter(String query, String... subQueries) {
        this.query = query;
        if (subQueries != null) {
            this.subQueries.addAll(Arrays.asList(subQueries));
        }
    }

    /**
     * The filter that matches every entity.
     */
    public static Filter all() {
        return new Filter("{}");
    }

    public String getQuery() {
        return query;
    }

    public List<String> getSubQueries() {
        return subQueries;
    }

    public Filter addSubQueries(String... subQueries) {
        this.subQueries.addAll(Arrays.asList(subQueries));
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Filter)) {
            return false;
        }
        Filter that = (Filter) o;
        return Objects.equals(query, that.query) && subQueries.equals(that.subQueries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, subQueries);
    }

    @Override
    public String toString() {
        return "Filter{query=" + query + ", subQueries=" + subQueries + "}";
    }
}
