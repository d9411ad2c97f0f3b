/*
 * Pairs a report name with its filters and builds the filters from an untyped map of parameters.
 * The no-argument constructor leaves both fields null.
 */
package com.branovia.pg.envinsights.endpoint;

import lombok.Data;

import java.util.Collection;
import java.util.Map;

@Data
public class RequestReportQuery {

    private String report;
    private RequestFilterQuery filters;

    public RequestReportQuery(String reportName, Map<String, Object> filters) {
        this.report = reportName;
        // Created before the map is read, so filters is non-null even for a null or empty map;
        // unmatched keys are ignored.
        this.filters = new RequestFilterQuery();
        if (filters != null) {
            filters.forEach((key, value) -> {
                switch (key) {
                    case "severity":
                        // Only the collection type is checked at runtime; element types are not,
                        // so non-string elements fail later.
                        this.filters.setSeverity((Collection<String>) value);
                        break;
                    case "category":
                        this.filters.setCategory((Collection<String>) value);
                        break;
                    case "status":
                        this.filters.setStatus((Collection<String>) value);
                        break;
                    case "vulnerabilitySource":
                        this.filters.setVulnerabilitySource((Collection<String>) value);
                        break;
                    case "daysAgo":
                        // A Long or String value throws ClassCastException; null passes through.
                        this.filters.setDaysAgo((Integer) value);
                        break;
                }
            });
        }
    }

    public RequestReportQuery () {}
}
