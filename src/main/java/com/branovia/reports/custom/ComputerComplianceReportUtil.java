/*
 * Builds the per-endpoint rows of the endpoints management report, whose column set depends on the
 * data. prepareData scans every row first and records whether any endpoint has Nexpose totals and
 * which vulnerability-scan sources appear; writeObject and getHeader then both read that state.
 * The two must keep the same column order and the same conditional blocks. prepareData has to run
 * before writeObject.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.ComputerComplianceReportDto;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ComputerComplianceReportUtil extends CustomReportUtil<ComputerComplianceReportDto> {

    /**
     * Set by prepareData once any row has a non-null Nexpose total, and never cleared afterwards,
     * so it switches on the six Nexpose columns for every row.
     */
    private boolean hasNexpose;

    /**
     * Sorted union of scan-source names across all rows; each name adds a needed/total column pair
     * to every row.
     */
    private String[] parsersNames;

    @Override
    public String getReportNamePrefix() {
        return "Endpoints_Management_Report";
    }

    /**
     * A HashSet removes duplicate source names seen on many endpoints, and the sort gives a fixed
     * column order: sources B and A on different rows become columns A then B.
     */
    public void prepareData(List<ComputerComplianceReportDto> objects) {
        Set<String> parsersNamesSet = new HashSet<>();
        for (ComputerComplianceReportDto dto : objects) {
            if (!hasNexpose && dto.getNexposeTotal() != null) {
                hasNexpose = true;
            }
            Map<String, ComputerComplianceReportDto.VulnerabilityScanReportDto> vulnerabilityScans = dto.getVulnerabilityScans();
            if (vulnerabilityScans != null) {
                parsersNamesSet.addAll(vulnerabilityScans.keySet());
            }
        }
        parsersNames = parsersNamesSet.toArray(new String[0]);
        Arrays.sort(parsersNames);
    }

    @Override
    public void writeObject(StringBuilder bld, ComputerComplianceReportDto dto) {
        appendObject(bld, dto.getName());

        appendObject(bld, dto.getIp());
        appendObject(bld, dto.getHostname());
        appendObject(bld, dto.getFullDomainName());
        appendObject(bld, dto.getComputerOs());

        appendObject(bld, dto.getRemediationPlan() == null ? "None" : dto.getRemediationPlan().toString());
        appendObject(bld, dto.getGroup());

        // All three counters at zero means no patching data, so the four patching cells, including
        // compliance, all read No Data instead of zeros and a computed percentage.
        if (dto.getPatchingStatusInstalled() == 0 && dto.getPatchingStatusMissing() == 0 && dto.getPatchingStatusFailed() == 0) {
            appendObject(bld, "No Data");
            appendObject(bld, "No Data");
            appendObject(bld, "No Data");
            appendObject(bld, "No Data");
        } else {
            appendObject(bld, Integer.toString(dto.getPatchingStatusInstalled()));
            appendObject(bld, Integer.toString(dto.getPatchingStatusMissing()));
            appendObject(bld, Integer.toString(dto.getPatchingStatusFailed()));
            appendObject(bld, percents.format(dto.getEpCompliance()));
        }

        // The reboot time is a long timestamp, wrapped in a Date only for formatting; a null time
        // leaves an empty cell.
        appendObject(bld, dto.getLastRebootTime() == null ? null : dateFormat.format(new Date(dto.getLastRebootTime())));

        // These six cells must match the six Nexpose header names added under the same flag; the
        // risk score is cut to an int, so 7.9 prints as 7.
        if (hasNexpose) {
            appendObject(bld, dto.getNexposeCritical());
            appendObject(bld, dto.getNexposeExploits());
            appendObject(bld, dto.getNexposeMalwareKits());
            appendObject(bld, dto.getNexposeSevere());
            appendObject(bld, dto.getNexposeTotal());
            appendObject(bld, Integer.toString((int) dto.getNexposeRiskScore()));
        }

        Map<String, ComputerComplianceReportDto.VulnerabilityScanReportDto> vulnerabilityScans = dto.getVulnerabilityScans();
        // Every row writes a pair for every known source, even when it has no scan of its own, so
        // columns stay aligned with the header.
        for (String name : parsersNames) {
            if (vulnerabilityScans != null && vulnerabilityScans.get(name) != null) {
                ComputerComplianceReportDto.VulnerabilityScanReportDto vulnerabilityScanReportDto = vulnerabilityScans.get(name);
                appendObject(bld, Integer.toString(vulnerabilityScanReportDto.getNeeded()));
                appendObject(bld, Integer.toString(vulnerabilityScanReportDto.getTotal()));
            } else {
                // A missing map or a missing entry for this source fills both cells of the pair
                // with null.
                appendObject(bld, null);
                appendObject(bld, null);
            }
        }

        appendObject(bld, dto.getExemptions() == null ? null : StringUtils.join(dto.getExemptions(), ','));

        appendObject(bld, dto.getNumPendingTasks());
        appendObject(bld, dto.getNumRunningTasks());
        appendObject(bld, dto.getNumCompletedTasks());
    }

    /**
     * Fixed columns come first, then optional Nexpose columns, then per-source pairs, then the
     * trailing exemption and activity columns, mirroring writeObject. A null parsersNames, before
     * prepareData runs, simply adds no source columns.
     */
    public List<String> getHeader() {
        List<String> header = new LinkedList<>(Arrays.asList("Endpoint Name", "IPs", "Hostname", "Full Domain Name", "Operating System",
                "Remediation Plan", "Endpoint Group",
                "Patching Status (Installed)", "Patching Status (Missing)", "Patching Status (Failed)", "Endpoint Compliance,",
                "Last Reboot Time (GMT)"));
        if (hasNexpose) {
            header.addAll(Arrays.asList("Nexpose Critical", "Nexpose Exploits", "Nexpose Malware Kit", "Nexpose Severe", "Nexpose Total",
                    "Nexpose Risk"));
        }
        if (parsersNames != null) {
            for (String parserName : parsersNames) {
                header.add(parserName + " Needed Patches");
                header.add(parserName + " Total Patches");
            }
        }
        header.addAll(Arrays.asList("Exemption", "Pending Activities", "Running Activities", "Completed Activities"));
        return header;
    }

}
