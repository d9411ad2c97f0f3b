/*
 * Holds the query and sub-query strings of a cancel request; the setters return this, so both can
 * be set in one chained call.
 */
package com.branovia.automation.tasks.dtos;

public class AutomationActivityCancelDto {

    private String query;
    private String subQuery;

    public String getQuery() {
        return query;
    }

    public AutomationActivityCancelDto setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public AutomationActivityCancelDto setSubQuery(String subQuery) {
        this.subQuery = subQuery;
        return this;
    }
}
