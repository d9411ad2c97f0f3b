/*
 * Writes the endpoint readiness report, where each optional status column appears only if at least
 * one endpoint has a value for it. prepareData decides the set of columns, and getHeader and
 * writeObject both follow those flags in the same order. writeObject also works out an overall
 * readiness cell: it shows the endpoint's percentage only when no shown check is UNKNOWN and
 * connector communication, if that column is shown, is present. prepareData must run before the
 * other two methods.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.EPReadinessReportDto;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EPReadinessReportUtil extends CustomReportUtil<EPReadinessReportDto> {

    /**
     * Each flag is set by prepareData once any row has a non-null value for that check; once set,
     * a flag stays true for this instance.
     */
    private boolean showConnectorComm;
    private boolean showAdvReady;
    private boolean showPackSupport;
    private boolean showRepoConf;
    private boolean showSubscr;
    private boolean showPsVersion;
    private boolean showWuaComm;
    private boolean showPsPolicy;
    private boolean showWsusAutomaticUpdate;

    @Override
    public String getReportNamePrefix() {
        return "Endpoint_Readiness_Report";
    }

    /**
     * cnt counts flags switched on during this call, so the loop stops early once all nine
     * optional columns are known to be needed.
     */
    public void prepareData(List<EPReadinessReportDto> objects) {
        int cnt = 0;
        for (EPReadinessReportDto dto : objects) {
            if (!showConnectorComm && dto.getConnectorCommunication() != null) {
                showConnectorComm = true;
                cnt++;
            }
            if (!showAdvReady && dto.getAdvReady() != null) {
                showAdvReady = true;
                cnt++;
            }
            if (!showPackSupport && dto.getPackagesSupport() != null) {
                showPackSupport = true;
                cnt++;
            }
            if (!showRepoConf && dto.getRepoConfigured() != null) {
                showRepoConf = true;
                cnt++;
            }
            if (!showSubscr && dto.getSubscription() != null) {
                showSubscr = true;
                cnt++;
            }
            if (!showPsVersion && dto.getPsVersion() != null) {
                showPsVersion = true;
                cnt++;
            }
            if (!showWuaComm && dto.getWuaComm() != null) {
                showWuaComm = true;
                cnt++;
            }
            if (!showWsusAutomaticUpdate && dto.getWsusAutomaticUpdate() != null) {
                showWsusAutomaticUpdate = true;
                cnt++;
            }
            if (!showPsPolicy && dto.getPsPolicy() != null) {
                showPsPolicy = true;
                cnt++;
            }
            // all nine columns found, no need to look further
            if (cnt == 9) {
                break;
            }
        }
    }

    @Override
    public void writeObject(StringBuilder bld, EPReadinessReportDto dto) {
        appendObject(bld, dto.getEpName());
        appendObject(bld, dto.getIp());
        appendObject(bld, dto.getHostname());
        appendObject(bld, dto.getEpGroup());

        // ready starts true and only shown columns can clear it; a hidden column never affects the
        // readiness cell.
        boolean ready = true;
        if (showConnectorComm) {
            ready = dto.getConnectorCommunication() != null;
            // An endpoint whose connector is not supported, including a null flag, shows an
            // exclamation mark. A supported one shows its communication value, or a dash when
            // absent. Readiness still turns false whenever the communication value is null,
            // whether or not the connector is supported.
            appendObject(bld, Boolean.TRUE.equals(dto.isConnectorSupported()) ? (ready ? dto.getConnectorCommunication() : "-") : "!");
        }
        if (showAdvReady) {
            if (!translate(bld, dto.getAdvReady())) {
                ready = false;
            }
        }
        if (showPackSupport) {
            if (!translate(bld, dto.getPackagesSupport())) {
                ready = false;
            }
        }
        if (showRepoConf) {
            if (!translate(bld, dto.getRepoConfigured())) {
                ready = false;
            }
        }
        if (showSubscr) {
            if (!translate(bld, dto.getSubscription())) {
                ready = false;
            }
        }
        if (showPsVersion) {
            if (!translate(bld, dto.getPsVersion())) {
                ready = false;
            }
        }
        if (showWuaComm) {
            if (!translate(bld, dto.getWuaComm())) {
                ready = false;
            }
        }
        if (showWsusAutomaticUpdate) {
            if (!translate(bld, dto.getWsusAutomaticUpdate())) {
                ready = false;
            }
        }
        if (showPsPolicy) {
            if (!translate(bld, dto.getPsPolicy())) {
                ready = false;
            }
        }

        appendObject(bld, dto.getLastReported() == null ? null : dateFormat.format(dto.getLastReported()));
        // For example, an endpoint with readiness 80 and no UNKNOWN checks shows 80%, while a
        // single UNKNOWN check shows Unknown.
        appendObject(bld, ready ? dto.getEpReady() + "%" : "Unknown");
    }

    /**
     * Appends one status cell and reports whether it still counts toward readiness. A null status
     * is written as a dash and does not block readiness. Any case of UNKNOWN is written as it came
     * and returns false. Every other value is written unchanged and returns true.
     */
    private boolean translate(StringBuilder bld, String status) {
        boolean translate = true;
        String result = status;
        if (status == null) {
            result = "-";
        } else if ("UNKNOWN".equalsIgnoreCase(status)) {
            translate = false;
        }
        appendObject(bld, result);
        return translate;
    }

    /**
     * Optional names are added under the same flags and in the same order as writeObject's cells;
     * the four leading and two trailing columns are always present.
     */
    public List<String> getHeader() {
        List<String> header = new LinkedList<>(Arrays.asList("Endpoint Name", "Endpoint IPs", "Endpoint Hostname", "Endpoint Group"));
        if (showConnectorComm) {
            header.add("Connector Communication");
        }
        if (showAdvReady) {
            header.add("Advisories Ready");
        }
        if (showPackSupport) {
            header.add("Packages Support");
        }
        if (showRepoConf) {
            header.add("Repository Configured");
        }
        if (showSubscr) {
            header.add("Subscription");
        }
        if (showPsVersion) {
            header.add("PS Version");
        }
        if (showWuaComm) {
            header.add("WUA Communication");
        }
        if (showWsusAutomaticUpdate) {
            header.add("Automatic Update Policy");
        }
        if (showPsPolicy) {
            header.add("PS Execution Policy");
        }
        header.add("Last Reported");
        header.add("Endpoint Readiness");
        return header;
    }

}
