/*
 * Pairs a query string with one ComputerSuspensionDto, using setters that return this so calls can
 * be chained.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScopedComputerSuspensionsDto {
    /**
     * Defaults to "{}", so a query string is present even if setQuery is never called.
     */
    private String query = "{}";
    /**
     * Jackson maps this field to the JSON key "params" instead of its field name.
     */
    @JsonProperty("params")
    private ComputerSuspensionDto suspension;

    public String getQuery() {
        return query;
    }

    public ScopedComputerSuspensionsDto setQuery(String query) {
        this.query = query;
        return this;
    }

    public ComputerSuspensionDto getSuspension() {
        return suspension;
    }

    public ScopedComputerSuspensionsDto setSuspension(ComputerSuspensionDto suspension) {
        this.suspension = suspension;
        return this;
    }
}
