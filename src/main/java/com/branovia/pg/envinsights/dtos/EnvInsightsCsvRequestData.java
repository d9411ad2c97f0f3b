/*
 * Holds the filter and sort options for the insights CSV and applies them to
 * EnvInsightsCsvReportDto rows. A row passes filter only if it passes both the text test and the
 * critical test. Compare orders two rows by the chosen key.
 */
package com.branovia.pg.envinsights.dtos;

import com.branovia.pg.envinsights.csvreports.EnvInsightsCsvReportDto;

public class EnvInsightsCsvRequestData {
    String insight;
    Boolean critical;
    String sort = "report";
    boolean asc = true;


    public String getInsight() {
        return insight;
    }

    public void setInsight(String insight) {
        this.insight = insight.toLowerCase();
    }

    public Boolean getCritical() {
        return critical;
    }

    public void setCritical(Boolean critical) {
        this.critical = critical;
    }

    public String getSort() {
        return sort + ":" + (asc ? "asc" : "desc");
    }

    public void setSort(String sort) {
        // Parses key:direction after lower-casing: "Report:DESC" sets sort to report and asc to
        // false. A bare key stays ascending, and any second part other than asc means descending.
        // getSort rebuilds this form.
        String[] sortData = sort.toLowerCase().split(":");
        this.sort = sortData[0];
        this.asc = sortData.length > 1 ? "asc".equals(sortData[1]) : true;
    }

    public boolean filter(EnvInsightsCsvReportDto reportDto) {
        // Case-insensitive substring match on the text; a null insight or a null critical skips
        // that test.
        boolean result = insight == null ? true : reportDto.getText().toLowerCase().contains(insight);
        return result && (critical == null || critical.equals(reportDto.getCritical()));
    }

    public int compare(EnvInsightsCsvReportDto reportDto1, EnvInsightsCsvReportDto reportDto2) {
        int result = 0;
        switch (sort) {
            case "report":
                result = reportDto1.getReportName().compareTo(reportDto2.getReportName());
                break;
            case "insight":
                result = reportDto1.getText().compareTo(reportDto2.getText());
                break;
            case "critical":
                // Ascending puts non-critical rows before critical ones. An unrecognised sort key
                // leaves result at 0, so all rows compare equal.
                result = reportDto1.getCritical() == reportDto2.getCritical() ? 0 :
                    (reportDto1.getCritical() ? 1 : -1);
                break;
        }

        if (!asc)
            result = revert(result);

        return result;
    }

    private int revert(int result) {
        return result == 0 ? 0 : (result > 0 ? -1 : 1);
    }


}
