/*
 * Writes the patches catalog report, one row per patch. prepareData first collects every
 * vulnerability-scan source name across all patches; writeObject and getHeader then give each
 * source its own import-date column, in sorted order. The rest of the row covers patch details,
 * the count and list of endpoints that need the patch, and its approval status. prepareData must
 * run before writeObject.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.PatchesCatalogReportDto;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatchesCatalogReportUtil extends CustomReportUtil<PatchesCatalogReportDto> {

    /**
     * Sorted union of scan-source keys from every row; it fixes how many import-date columns each
     * row has and in what order.
     */
    private String[] parsersNames;

    @Override
    public String getReportNamePrefix() {
        return "Patches_Catalog_Report";
    }

    /**
     * Duplicate keys collapse in the set, and sorting gives a stable column order; rows without a
     * scan map add nothing.
     */
    public void prepareData(List<PatchesCatalogReportDto> objects) {
        Set<String> parsersNamesSet = new HashSet<>();
        for (PatchesCatalogReportDto dto : objects) {
            Map<String, Date> vulnerabilityScans = dto.getVulnerabilityScans();
            if (vulnerabilityScans != null) {
                parsersNamesSet.addAll(vulnerabilityScans.keySet());
            }
        }
        parsersNames = parsersNamesSet.toArray(new String[0]);
        Arrays.sort(parsersNames);
    }

    @Override
    public void writeObject(StringBuilder bld, PatchesCatalogReportDto dto) {
        String title = dto.getName();
        appendObject(bld, title);

        List<String> oses = dto.getOs();
        String advisory = extractAdvisoryName(oses, title, dto.getAdvisory());
        appendObject(bld, advisory);
        appendSortedList(bld, oses);

        appendSortedList(bld, dto.getProduct());

        String category = dto.getCategory();
        appendObject(bld, category != null && category.length() >= 2 ? (category.substring(0, 1).toUpperCase() + category.substring(1)) : category);

        appendEnumName(bld, dto.getSeverity());

        appendSortedList(bld, dto.getCve());

        appendObject(bld, dto.getReleaseDate() == null ? null : dateFormat.format(dto.getReleaseDate()));

        appendSortedList(bld, dto.getRemediationPlans());

        List<String> eps = dto.getEps();
        // The Needed On cell holds the endpoint count, left empty rather than 0 when there are
        // none; the next cell lists the endpoints themselves.
        appendObject(bld, eps == null || eps.isEmpty() ? null : eps.size());

        appendSortedList(bld, eps);

        Map<String, Date> vulnerabilityScans = dto.getVulnerabilityScans();
        for (String parsersName : parsersNames) {
            // containsKey tells a source present with a null date, shown as No Data, apart from a
            // source this patch has no entry for.
            if (vulnerabilityScans != null && vulnerabilityScans.containsKey(parsersName)) {
                Date date = vulnerabilityScans.get(parsersName);
                appendObject(bld, date == null ? "No Data" : dateFormat.format(date));
            } else {
                // An absent source still writes a cell, keeping later columns aligned with the
                // header.
                appendObject(bld, null);
            }
        }

        // Patches not managed in the repository show Not In Repository in place of an approval
        // status.
        appendObject(bld, (dto.isManaged() ? dto.getApprovalStatus() : "Not In Repository"));
    }

    /**
     * A null parsersNames, before prepareData runs, gives no import-date columns, so Approval
     * Status follows Needed Endpoints directly.
     */
    public List<String> getHeader() {
        List<String> header = new LinkedList<>(Arrays.asList("Patch Name", "Advisory", "Operating System", "Product", "Category", "Severity", "CVE",
                "Release Date (GMT)", "Remediation Plan", "Needed On", "Needed Endpoints"));
        if (parsersNames != null) {
            for (String parserName : parsersNames) {
                header.add(parserName + " Import Date");
            }
        }
        header.add("Approval Status");
        return header;
    }

}
