/*
 * Holds the shared logic for the aggregated predictive patching reports, whose subclasses supply
 * only the file prefix and header. prepareData sorts the caller's list in place, using a column
 * and direction parsed from a sort string given at construction. writeObject then writes four
 * cells per row: name, applicable endpoints, endpoints requiring attention, and the success rate
 * as a percentage.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;

import java.util.Comparator;
import java.util.List;

public abstract class PredictivePatchingAggregatedReportUtil extends CustomReportUtil<PredictivePatchingAggregatedReportDto> {

    /**
     * Expected as column:direction, for example successRate:desc; it may be null or empty.
     */
    private final String sort;

    PredictivePatchingAggregatedReportUtil(String sort) {
        this.sort = sort;
    }

    /**
     * With no usable sort string, rows are ordered by name ascending, ignoring case.
     */
    public void prepareData(List<PredictivePatchingAggregatedReportDto> objects) {
        String sortColumn = "name";
        boolean sortDirectionAsc = true;
        if (sort != null && !sort.isEmpty()) {
            String[] split = sort.split(":");
            if (split.length == 2) {
                // Only the exact lowercase string asc sorts ascending; any other direction,
                // including ASC, sorts descending.
                sortDirectionAsc = "asc".equals(split[1]);
                String column = split[0];
                // An unknown column keeps the name ordering, but its direction part still applies,
                // so foo:desc sorts names descending.
                if ("applicableNum".equals(column) || "requireAttentionNum".equals(column) || "successRate".equals(column)) {
                    sortColumn = column;
                }
            }
        }
        Comparator<PredictivePatchingAggregatedReportDto> comparator;
        switch (sortColumn) {
            case "applicableNum":
                comparator = Comparator.comparingInt(PredictivePatchingAggregatedReportDto::getApplicableEps)
                        .thenComparing(PredictivePatchingAggregatedReportDto::getName, String.CASE_INSENSITIVE_ORDER);
                break;

            case "requireAttentionNum":
                comparator = Comparator.comparingInt(PredictivePatchingAggregatedReportDto::getRequireAttentionEps)
                        .thenComparing(PredictivePatchingAggregatedReportDto::getName, String.CASE_INSENSITIVE_ORDER);
                break;

            case "successRate":
                // Ties on the numeric column fall back to case-insensitive name order, so equal
                // counts still sort in a set order.
                comparator = Comparator.comparing(PredictivePatchingAggregatedReportDto::getSuccessRate)
                        .thenComparing(PredictivePatchingAggregatedReportDto::getName, String.CASE_INSENSITIVE_ORDER);
                break;

            default:
                comparator = Comparator.comparing(PredictivePatchingAggregatedReportDto::getName, String.CASE_INSENSITIVE_ORDER);
                break;
        }
        // reversed flips the whole comparator, tie-breaking by name included.
        if (!sortDirectionAsc) {
            comparator = comparator.reversed();
        }
        // Sorts the passed list itself, so the caller's list order changes.
        objects.sort(comparator);
    }

    @Override
    public void writeObject(StringBuilder bld, PredictivePatchingAggregatedReportDto dto) {
        appendObject(bld, dto.getName());
        appendObject(bld, dto.getApplicableEps());
        appendObject(bld, dto.getRequireAttentionEps());
        appendObject(bld, percents.format(dto.getSuccessRate()));
    }

}
