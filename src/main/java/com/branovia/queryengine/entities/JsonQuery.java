package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.criteria.JoinType;

/**
 * A search request run by the query engine: the filter, paging (a limit of 0 or less fetches no
 * cap on rows, except that 0 skips fetching), sorting, facets and relations to fetch.
 */
public class JsonQuery {
    private static final JsonQuery NONE = new JsonQuery(new Filter("{}"));

    private Filter filter;
    private int offset;
    private int limit = -1;
    private List<SortField> sortFields = new ArrayList<>();
    private final List<String> facets = new ArrayList<>();
    private final List<FetchField> fetchFields = new ArrayList<>();

    public JsonQuery(Filter filter) {
        this.filter = filter;
    }

    /**
     * The query that matches everything.
     */
    public static JsonQuery all() {
        return new JsonQuery(new Filter("{}"));
    }

    /**
     * The one query that matches nothing; callers recognize it by identity and run no SQL for it.
     */
    public static JsonQuery none() {
        return NONE;
    }

    public Filter getFilter() {
        return filter;
    }

    public JsonQuery setQuery(Filter filter) {
        this.filter = filter;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public JsonQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public JsonQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<SortField> getSortFields() {
        return sortFields;
    }

    public JsonQuery setSortFields(List<SortField> sortFields) {
        this.sortFields = new ArrayList<>(sortFields);
        return this;
    }

    public JsonQuery addSortField(String fieldName, SortDirection direction) {
        sortFields.add(new SortField(fieldName, direction));
        return this;
    }

    public List<String> getFacets() {
        return facets;
    }

    public JsonQuery addFacets(String... facetNames) {
        facets.addAll(Arrays.asList(facetNames));
        return this;
    }

    public List<FetchField> getFetchFields() {
        return fetchFields;
    }

    public JsonQuery addFetchField(String fieldName, JoinType joinType) {
        fetchFields.add(new FetchField(fieldName, joinType));
        return this;
    }

    @Override
    public String toString() {
        return "JsonQuery{filter=" + filter + ", offset=" + offset + ", limit=" + limit + ", sortFields="
                + sortFields + ", facets=" + facets + "}";
    }
}
