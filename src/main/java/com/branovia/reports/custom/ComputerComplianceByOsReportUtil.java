/*
 * Writes the per-operating-system rows of the endpoints management report, with two cells per row
 * in the same order as getHeader: the OS name and its compliance value.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.ComputerComplianceReportByOsDto;

import java.util.Arrays;
import java.util.List;

public class ComputerComplianceByOsReportUtil extends CustomReportUtil<ComputerComplianceReportByOsDto> {

    @Override
    public String getReportNamePrefix() {
        return "Endpoints_Management_Report_By_Os";
    }

    @Override
    public void writeObject(StringBuilder bld, ComputerComplianceReportByOsDto dto) {
        appendObject(bld, dto.getOs());
        Float compliance = dto.getCompliance();
        // A null compliance gives an empty cell and any negative value shows as No Data; only
        // values of zero or more go through the percent formatter.
        appendObject(bld, compliance == null ? "" : (compliance < 0.0f ? "No Data" : percents.format(compliance)));
    }

    public List<String> getHeader() {
        return Arrays.asList("Operating System", "Endpoint Compliance");
    }
}
