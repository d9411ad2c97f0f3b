/*
 * Wraps a list of string values for an endpoint server report, with a chainable setter.
 */
package com.branovia.core.endpoints.dtos;

import java.util.List;

public class EndpointServerReportDto {
    private List<String> values;

    public List<String> getValues() {
        return values;
    }

    public EndpointServerReportDto setValues(List<String> values) {
        this.values = values;
        return this;
    }
}
