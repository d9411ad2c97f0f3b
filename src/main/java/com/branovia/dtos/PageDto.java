/*
 * Wraps one page of results with a total count, optional named groupings, and a trend made of
 * tick/total points. Setters and addGroup return this so a page can be built by chaining.
 */
package com.branovia.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Null fields are left out of the JSON, so groups and trend appear only once set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageDto<T> {

    private Long total;
    private List<T> content;
    private Map<String, Map<String, Object>> groups;
    private List<AccumulationDto> trend;

    public Long getTotal() {
        return total;
    }

    public PageDto<T> setTotal(long total) {
        this.total = total;
        return this;
    }

    public List<T> getContent() {
        return content;
    }

    public PageDto<T> setContent(List<T> content) {
        this.content = content;
        return this;
    }

    public Map<String, Map<String, Object>> getGroups() {
        return groups;
    }

    /**
     * Creates the map on first use; a second call with the same groupedBy replaces the earlier
     * group. It returns the raw type, which drops the type argument from the chain.
     */
    public PageDto addGroup(String groupedBy, Map<String, Object> group) {
        if (this.groups == null) {
            this.groups = new HashMap<>();
        }
        this.groups.put(groupedBy, group);
        return this;
    }

    public List<AccumulationDto> getTrend() {
        return trend;
    }

    public PageDto<T> setTrend(List<AccumulationDto> trend) {
        this.trend = trend;
        return this;
    }



}
