/*
 * Builds the endpoint-exemptions report by ordering the records and writing one four-cell row per
 * endpoint, in the column order of getHeader. The sort spec given to the constructor is read only
 * in prepareData. That method sorts the caller's list in place, so it has to run before rows are
 * written if the output is to follow the requested order.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PredictivePatchingExemptionsReportUtil extends CustomReportUtil<PredictivePatchingExemptionsReportDto> {
    /**
     * Expected as "column:direction", for example "os:desc". Null, empty or malformed values fall
     * back to name ascending.
     */
    private final String sort;

    public PredictivePatchingExemptionsReportUtil(String sort) {
        this.sort = sort;
    }

    @Override
    public String getReportNamePrefix() {
        return "Endpoints_Exemptions";
    }

    public List<String> getHeader() {
        return Arrays.asList("Endpoint Name", "Endpoint Groups", "Operating System", "Exemptions");
    }

    public void prepareData(List<PredictivePatchingExemptionsReportDto> objects) {
        boolean sortDirectionAsc = true;
        String sortColumn = "name";
        // Only a value with exactly one colon is used. "os" alone keeps the defaults, and
        // "name:ASC" counts as descending because only the exact text "asc" means ascending.
        if (sort != null && !sort.isEmpty()) {
            String[] split = sort.split(":");
            if (split.length == 2) {
                sortDirectionAsc = "asc".equals(split[1]);
                String s0 = split[0];
                // Any other column name leaves sortColumn as "name".
                if ("group".equals(s0) || "os".equals(s0)) {
                    sortColumn = s0;
                }
            }
        }

        Comparator<PredictivePatchingExemptionsReportDto> comparator;
        // Only "os" gets its own comparator, so "group" is sorted the same way as "name".
        switch (sortColumn) {
            case "os":
                // Endpoints with no OS come first, and ties on OS are broken by endpoint name,
                // both compared without regard to case.
                comparator = Comparator.comparing(PredictivePatchingExemptionsReportDto::getOs, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                    .thenComparing(PredictivePatchingExemptionsReportDto::getEpName, String.CASE_INSENSITIVE_ORDER);
                break;
            default:
                comparator = Comparator.comparing(PredictivePatchingExemptionsReportDto::getEpName, String.CASE_INSENSITIVE_ORDER);
                break;
        }
        if (!sortDirectionAsc) {
            // Reversal flips the whole chain, so with "os:desc" the endpoints with no OS move to
            // the end and name ties also run Z to A.
            comparator = comparator.reversed();
        }
        objects.sort(comparator);
    }

    @Override
    public void writeObject(StringBuilder bld, PredictivePatchingExemptionsReportDto dto) {
        appendObject(bld, dto.getEpName());
        // Groups are joined with commas and no spaces, and a null list becomes "No Data".
        appendObject(bld, dto.getGroups() == null ? "No Data" : String.join(",", dto.getGroups()));
        appendObject(bld, dto.getOs() == null ? "No Data" : dto.getOs());
        appendObject(bld, StringUtils.join(dto.getExemptions(), ','));
    }
}
