/*
 * Pairs a query string with an array of tag ids. The array is stored and returned as the same
 * reference, so a caller's later changes to it show through.
 */
package com.branovia.patchgovernance.dtos;

public class ComputerTagActionDto {
    String query;
    Long[] tags;

    public String getQuery() {
        return query;
    }

    public ComputerTagActionDto setQuery(String query) {
        this.query = query;
        return this;
    }

    public Long[] getTags() {
        return tags;
    }

    public ComputerTagActionDto setTags(Long[] tags) {
        this.tags = tags;
        return this;
    }
}
