/*
 * Holds one column's name together with its list of value counts as a serializable bean. The list
 * starts empty, and the constructor and setter store the caller's list itself, so later changes to
 * that list show through.
 */
package com.branovia.model.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The facets (distinct values with their counts) of one column.
 */
public class ColumnFacet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String columnName;
    /**
     * A bean made by the no-argument constructor returns an empty list rather than null, but the
     * two-argument constructor or the setter can still put null here.
     */
    private List<Facet> facets = new ArrayList<>();

    public ColumnFacet() {
    }

    public ColumnFacet(String columnName, List<Facet> facets) {
        this.columnName = columnName;
        this.facets = facets;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }
}
