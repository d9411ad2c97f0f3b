/*
 * Maps Tenable.sc API field names to report columns. Each constant pairs a fixed API name with a
 * display title that callers can change. Lookups by API name scan a cached copy of the constants
 * in declaration order.
 */
package com.branovia.management.tenable.report;

public enum TenableScCSVReportColumn {
    IP("ip"),
    NETBIOS_NAME("netbiosName"),
    DNS_NAME("dnsName"),
    OS_CPE("osCPE"),
    SCORE("score"),
    TOTAL("total"),
    SEVERITY_LOW("severityLow"),
    SEVERITY_MEDIUM("severityMedium"),
    SEVERITY_INFO("severityInfo"),
    SEVERITY_HIGH("severityHigh"),
    SEVERITY_CRITICAL("severityCritical"),
    PLUGIN_ID("pluginID"),
    PLUGIN_NAME("pluginName"),
    SEVERITY_NAME("severity.name"),
    SEVERITY_DESC("severity.description"),
    EXPLOIT_AVAIL("exploitAvailable"),
    SYNOPSIS("synopsis"),
    DESC("description"),
    SOLUTION("solution"),
    RISK_FACTOR("riskFactor"),
    VPR_SCORE("vprScore"),
    BASE_SCORE("baseScore"),
    TEMP_SCORE("temporalScore"),
    CVSS_V3_BASE_SCORE("cvssV3BaseScore"),
    CVSS_V3_TEMP_SCORE("cvssV3TemporalScore"),
    CVE("cve"),
    XREF("xref"),
    PLIGIN_INFO("pluginInfo");

    private final String apiName;
    /**
     * This field is mutable state on a shared constant and stays null until setColumnName is
     * called.
     */
    private String columnName;

    TenableScCSVReportColumn(String apiName) {
        this.apiName = apiName;
    }

    /**
     * It returns the constant so the call can be passed straight into a list add.
     */
    public TenableScCSVReportColumn setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getApiName() {
        return apiName;
    }

    /**
     * Matching is exact and case-sensitive: "severity.name" finds SEVERITY_NAME, but
     * "Severity.Name" or null returns null.
     */
    public static TenableScCSVReportColumn getByApiName(String apiName) {
        for (TenableScCSVReportColumn col : TenableScCSVReportColumn.VALUES) {
            if (col.apiName.equals(apiName)) {
                return col;
            }
        }
        return null;
    }

    /**
     * The array is cached because values() returns a new copy on every call.
     */
    private static final TenableScCSVReportColumn[] VALUES = TenableScCSVReportColumn.values();
}
