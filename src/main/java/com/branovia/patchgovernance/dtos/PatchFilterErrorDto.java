/*
 * Pairs a filter name with an error message about it; both setters return the instance so an error
 * can be built in one chained expression.
 */
package com.branovia.patchgovernance.dtos;

public class PatchFilterErrorDto {
    private String filterName;
    private String error;

    public String getFilterName() {
        return filterName;
    }

    public PatchFilterErrorDto setFilterName(String filterName) {
        this.filterName = filterName;
        return this;
    }

    public String getError() {
        return error;
    }

    public PatchFilterErrorDto setError(String error) {
        this.error = error;
        return this;
    }
}
