/*
 * Writes the servers CSV report: the caller sets the column header through the chainable setHeader
 * before the report is built, and each DTO's values become one row in order.
 */
package com.branovia.core.endpoints.controllers;

import com.branovia.core.endpoints.dtos.EndpointServerReportDto;
import com.branovia.reports.custom.CustomReportUtil;

import java.util.List;

public class EndpointServerReportUtil extends CustomReportUtil<EndpointServerReportDto> {

    List<String> header;

    /**
     * Used as prefix for report name
     */
    @Override
    public String getReportNamePrefix() {
        return "Servers";
    }

    @Override
    public List<String> getHeader() {
        return header;
    }

    public EndpointServerReportUtil setHeader(List<String> header) {
        this.header = header;
        return this;
    }

    @Override
    public void writeObject(StringBuilder bld, EndpointServerReportDto dto) {
        // Values are appended in the DTO's own order, so they must line up with the header
        // columns.
        for (String value : dto.getValues()) {
            appendObject(bld, value);
        }
    }
}
