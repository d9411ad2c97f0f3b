/*
 * Wraps a page request together with a query and a subquery string.
 */
package com.branovia.rest.dtos;

import org.apache.commons.lang3.StringUtils;

public class PostRequestDto {

    private PageRequestDto pageRequest;
    private String query;
    private String subQuery;

    public PageRequestDto getPageRequest() {
        return pageRequest;
    }

    public void setPageRequest(final PageRequestDto pageRequest) {
        this.pageRequest = pageRequest;
    }

    public String getQuery() {
        // A null or empty query reads as "{}". A whitespace-only value is returned unchanged,
        // because lang3 isEmpty checks only for null and length.
        return StringUtils.isEmpty(query) ? "{}" : query;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public String getSubQuery() {
        return StringUtils.isEmpty(subQuery) ? "{}" : subQuery;
    }

    public void setSubQuery(String subQuery) {
        this.subQuery = subQuery;
    }

}
