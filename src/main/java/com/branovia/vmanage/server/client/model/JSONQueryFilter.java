/*
 * Carries a main JSON filter string plus extra sub-filter strings for a page query; setters return
 * this for chaining.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JSONQueryFilter implements Serializable, IsSerializable {

    private String jsonFilter;

    /**
     * Starts as an empty mutable list, so callers such as GWTPageConverter can add to
     * getJsonSubFilters directly. The getter returns the stored list without copying, and
     * setJsonSubFilters replaces it outright.
     */
    private List<String> jsonSubFilters = new ArrayList<>();

    public String getJsonFilter() {
        return jsonFilter;
    }

    public JSONQueryFilter setJsonFilter(String jsonFilter) {
        this.jsonFilter = jsonFilter;
        return this;
    }

    public List<String> getJsonSubFilters() {
        return jsonSubFilters;
    }

    public JSONQueryFilter setJsonSubFilters(List<String> jsonSubFilters) {
        this.jsonSubFilters = jsonSubFilters;
        return this;
    }

    @Override
    public String toString() {
        return "JSONQueryFilter{" +
                "jsonFilter='" + jsonFilter + '\'' +
                ", jsonSubFilters=" + jsonSubFilters +
                '}';
    }
}
