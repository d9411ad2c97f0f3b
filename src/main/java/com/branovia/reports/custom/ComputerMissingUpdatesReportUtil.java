/*
 * Writes the endpoints-with-missing-patches report, or its security-only variant, chosen once at
 * construction. Instead of one row per endpoint, writeReport groups each endpoint's missing
 * updates by a key (severity for security patches, release year otherwise) and then by category.
 * It emits one row per key and category pair, and processObject lists the advisory names joined by
 * commas in the Patches column.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ComputerMissingUpdatesReportUtil extends CustomReportUtil<ComputerMissingUpdatesReportDto> {

    /**
     * Selects the file prefix, the grouping key and header name (Severity or Year), and whether
     * the key cell is written as an enum name.
     */
    private final boolean forMissingSecurityPatches;

    public ComputerMissingUpdatesReportUtil(boolean forMissingSecurityPatches) {
        this.forMissingSecurityPatches = forMissingSecurityPatches;
    }

    @Override
    public String getReportNamePrefix() {
        return forMissingSecurityPatches ? "Endpoints_with_Missing_Security_Patches" : "Endpoints_with_Missing_Patches";
    }

    /**
     * The header is always written, so an empty or null list still yields a file with just the
     * header line.
     */
    @Override
    public void writeReport(List<ComputerMissingUpdatesReportDto> objects, Writer writer) throws IOException {
        if (objects == null || objects.isEmpty()) {
            writeHeader(writer);
            return;
        }
        writeHeader(writer);
        for (ComputerMissingUpdatesReportDto dto : objects) {
            List<ComputerMissingUpdatesReportDto.MissingUpdateReportDto> updates = dto.getUpdates();
            // Endpoints without updates produce no rows at all.
            if (updates == null || updates.isEmpty()) {
                continue;
            }
            Map<String, Map<String, List<String>>> map = new TreeMap<>();
            for (ComputerMissingUpdatesReportDto.MissingUpdateReportDto update : updates) {
                String advisory = extractAdvisoryName(update.getOs(), update.getTitle(), update.getUpdateUid());
                // Updates whose advisory name cannot be derived are left out of every group.
                if (advisory == null || advisory.isEmpty()) {
                    continue;
                }
                // A missing severity or creation date becomes the empty key, which the TreeMap
                // sorts before any other key. Date.getYear counts from 1900, so adding 1900 gives
                // the calendar year.
                String key;
                if (forMissingSecurityPatches) {
                    key = update.getSeverity() == null ? "" : update.getSeverity();
                } else {
                    key = update.getCreationTime() == null ? "" : Integer.toString(update.getCreationTime().getYear() + 1900);
                }
                // Both levels are TreeMaps, so rows come out sorted by key and then by category; a
                // LinkedList keeps advisories in update order. Two updates with the same key and
                // category plus one with another category give two rows, the first listing both
                // advisories.
                Map<String, List<String>> innerMap = map.computeIfAbsent(key, k -> new TreeMap<>());
                String key2 = update.getCategory() == null ? "" : update.getCategory();
                List<String> advisories = innerMap.computeIfAbsent(key2, k -> new LinkedList<>());
                advisories.add(advisory);
            }
            // Each endpoint's map is written before moving to the next, so an endpoint's rows stay
            // together.
            for (Map.Entry<String, Map<String, List<String>>> entry : map.entrySet()) {
                Map<String, List<String>> value = entry.getValue();
                for (Map.Entry<String, List<String>> entry2 : value.entrySet()) {
                    writer.write(processObject(dto, entry.getKey(), entry2.getKey(), StringUtils.join(entry2.getValue(), ','))
                            + '\n');
                }
            }
        }
    }

    /**
     * Builds one row for an endpoint and a key/category group, in header order.
     */
    private String processObject(ComputerMissingUpdatesReportDto dto, String key, String category, String patches) {
        StringBuilder bld = new StringBuilder(getInitialCapacity());
        appendObject(bld, dto.getEpName());
        appendObject(bld, dto.getIps());
        appendObject(bld, dto.getFullDomainName());
        appendObject(bld, dto.getGroupName());

        appendObject(bld, patches);

        if (forMissingSecurityPatches) {
            appendEnumName(bld, key);
        } else {
            appendObject(bld, key);
        }

        // Capitalizes only the first letter, so security becomes Security; null, empty and
        // single-character categories pass through unchanged.
        appendObject(bld, category != null && category.length() >= 2 ? (category.substring(0, 1).toUpperCase()
                + category.substring(1)) : category);

        // Drops the last character the appends left at the end of the row, before writeReport adds
        // the newline.
        bld.deleteCharAt(bld.length() - 1);

        return bld.toString();
    }

    public List<String> getHeader() {
        return Arrays.asList("Endpoint Name", "IPs", "Full Domain Name", "Endpoint Group",
                "Patches", forMissingSecurityPatches ? "Severity" : "Year", "Category");
    }

}
