/*
 * Holds one page of query results with a total count and facets. The two-argument constructor and
 * empty() both delegate to the three-argument one. That constructor copies the facet list, so
 * addDynamicFacets appends to this object's own list rather than the caller's.
 */
package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One page of entities found by a {@link JsonQuery}, with the total count over all pages and the
 * requested facets.
 */
public class SearchResult<T> {
    private final List<T> results;
    private final long totalResults;
    private final List<FieldFacet> fieldFacets;

    public SearchResult(List<T> results, long totalResults) {
        this(results, totalResults, new ArrayList<>());
    }

    /**
     * totalResults is a boxed Long unboxed into the primitive field, so passing null here throws a
     * NullPointerException; the results list is kept as given, while the facet list is copied.
     */
    public SearchResult(List<T> results, Long totalResults, List<FieldFacet> fieldFacets) {
        this.results = results;
        this.totalResults = totalResults;
        this.fieldFacets = new ArrayList<>(fieldFacets);
    }

    public static <T> SearchResult<T> empty() {
        return new SearchResult<>(Collections.emptyList(), 0L);
    }

    public List<T> getResults() {
        return results;
    }

    public long getTotalResults() {
        return totalResults;
    }

    public List<FieldFacet> getFieldFacets() {
        return fieldFacets;
    }

    public void addDynamicFacets(Collection<FieldFacet> facets) {
        fieldFacets.addAll(facets);
    }
}
