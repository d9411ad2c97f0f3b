/*
 * Writes the patches compliance report, one row per patch and endpoint record, with 14 cells
 * matching the 14 header names in order. Patch details come first, with list fields written as
 * sorted lists, then the endpoint's patch status, failure text and dates.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PatchesCatalogComplianceReportUtil extends CustomReportUtil<PatchesCatalogComplianceReportDto> {

    @Override
    public String getReportNamePrefix() {
        return "Patches_Compliance_Report";
    }

    @Override
    public void writeObject(StringBuilder bld, PatchesCatalogComplianceReportDto dto) {
        String title = dto.getName();
        appendObject(bld, title);

        List<String> oses = dto.getOs();
        String advisory = extractAdvisoryName(oses, title, dto.getAdvisory());
        appendObject(bld, advisory);
        appendSortedList(bld, oses);

        appendSortedList(bld, dto.getProduct());

        String category = dto.getCategory();
        // Capitalizes the first letter only when the category has at least two characters; shorter
        // or null values are written unchanged.
        appendObject(bld, category != null && category.length() >= 2 ? (category.substring(0, 1).toUpperCase() + category.substring(1)) : category);

        appendEnumName(bld, dto.getSeverity());

        appendSortedList(bld, dto.getCve());

        appendObject(bld, dto.getReleaseDate() == null ? null : dateFormat.format(dto.getReleaseDate()));

        appendSortedList(bld, dto.getRemediationPlans());

        appendObject(bld, dto.getEpName());
        appendObject(bld, dto.getPatchStatus());
        appendObject(bld, dto.getFailure());
        // A missing install date reads Unknown, while a missing failure date is left empty.
        appendObject(bld, convertDate(dto.getInstallDate(), true));
        appendObject(bld, convertDate(dto.getFailureDate(), false));
    }

    /**
     * retUnknown picks the text used for a null date: Unknown when true, an empty string when
     * false.
     */
    private String convertDate(Date time, boolean retUnknown) {
        return time == null ? (retUnknown ? "Unknown" : "") : dateFormat.format(time);
    }

    public List<String> getHeader() {
        return new LinkedList<>(Arrays.asList("Patch Name", "Advisory", "Operating System", "Product", "Category", "Severity", "CVE",
                "Release Date (GMT)", "Remediation Plan", "Endpoint name", "Patch status", "Failure", "Install/Remove Date (GMT)",
                "Failure Date (GMT)"));
    }
}
