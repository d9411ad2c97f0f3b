/*
 * Models the paged object under a response's "response" key: a list of items of type T plus record
 * counters and offsets named as in the JSON. T is fixed by the type argument of the enclosing
 * TenableScResponseResultsDto. The total and both offsets are kept as String while returnedRecords
 * is an Integer, so any arithmetic across them needs a parse first, and returnedRecords is null
 * when the field is absent.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TenableScResponseAbstractResultsDto<T> {
    @JsonProperty(value = "totalRecords")
    private String totalRecords;
    @JsonProperty(value = "returnedRecords")
    private Integer returnedRecords;
    @JsonProperty(value = "startOffset")
    private String startOffset;
    @JsonProperty(value = "endOffset")
    private String endOffset;
    /**
     * This is null when the JSON has no results key, while an empty JSON array gives an empty
     * list.
     */
    @JsonProperty(value = "results")
    private List<T> results;

    public String getTotalRecords() {
        return totalRecords;
    }

    public TenableScResponseAbstractResultsDto<T> setTotalRecords(String totalRecords) {
        this.totalRecords = totalRecords;
        return this;
    }

    public Integer getReturnedRecords() {
        return returnedRecords;
    }

    public TenableScResponseAbstractResultsDto<T> setReturnedRecords(Integer returnedRecords) {
        this.returnedRecords = returnedRecords;
        return this;
    }

    public String getStartOffset() {
        return startOffset;
    }

    public TenableScResponseAbstractResultsDto<T> setStartOffset(String startOffset) {
        this.startOffset = startOffset;
        return this;
    }

    public String getEndOffset() {
        return endOffset;
    }

    public TenableScResponseAbstractResultsDto<T> setEndOffset(String endOffset) {
        this.endOffset = endOffset;
        return this;
    }

    public List<T> getResults() {
        return results;
    }

    public TenableScResponseAbstractResultsDto<T> setResults(List<T> results) {
        this.results = results;
        return this;
    }
}
