/*
 * Holds the filter, facets and paging options for a search request, defaulting to 20 results from
 * offset 0. The filter, limit and offset setters return this for chaining.
 */
package com.branovia.rest;

import java.util.Arrays;

public class SearchQueryRequestParams {
    private static final int DEFAULT_LIMIT  = 20;
    private static final int DEFAULT_OFFSET = 0;

    private String filter;
    private String[] facets;
    private int limit = DEFAULT_LIMIT;
    private int offset = DEFAULT_OFFSET;

    public String getFilter() {
        return filter;
    }

    public SearchQueryRequestParams setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String[] getFacets() {
        return facets;
    }

    public void setFacets(String[] facets) {
        // Only a single-element array is split on commas, e.g. ["a,b"] becomes [a, b]. Null or
        // multi-element input leaves facets unchanged.
        if (facets != null && facets.length == 1) {
            this.facets = facets[0].split(",");
        }
    }

    public int getLimit() {
        return limit;
    }

    public SearchQueryRequestParams setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public SearchQueryRequestParams setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints unset facets as "null".
        return "SearchQueryRequestParams{" +
                "filter='" + filter + '\'' +
                ", facets=" + Arrays.toString(facets) +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }
}
