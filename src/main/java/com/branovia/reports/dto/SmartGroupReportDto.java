package com.branovia.reports.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * Report row for one smart group. Filter values are gathered per filter key with addFilter and
 * shown as "key: value, value; key: value".
 */
@Data
public class SmartGroupReportDto {
    private Long id;
    private String name;
    private String description;
    private String status;
    private String endpointStatuses;
    private boolean supportPatchActivities;
    private String creator;
    private String modifier;
    private String usedBy;
    @Getter(AccessLevel.NONE)
    private final Map<String, List<String>> filters = new LinkedHashMap<>();

    public void addFilter(String key, String value) {
        filters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public String getFilters() {
        return filters.entrySet().stream()
                .map(e -> e.getKey() + ": " + String.join(", ", e.getValue()))
                .collect(Collectors.joining("; "));
    }

    /**
     * Starts writing this row as CSV fields into bld.
     */
    public ReportRowBuilder initBuilding(StringBuilder bld) {
        return new ReportRowBuilder(bld);
    }

    /**
     * Appends one quoted field per property, each followed by a comma; quotes inside a value are
     * doubled and null gives an empty field.
     */
    public class ReportRowBuilder {
        private final StringBuilder bld;

        private ReportRowBuilder(StringBuilder bld) {
            this.bld = bld;
        }

        public ReportRowBuilder addPropertyValueIntoReport(Function<SmartGroupReportDto, ?> property) {
            Object value = property.apply(SmartGroupReportDto.this);
            bld.append('"');
            if (value != null) {
                bld.append(String.valueOf(value).replace("\"", "\"\""));
            }
            bld.append('"').append(',');
            return this;
        }
    }
}
