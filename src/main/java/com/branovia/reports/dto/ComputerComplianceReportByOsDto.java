/*
 * Holds one row of compliance per operating system. os starts as an empty string and compliance as
 * null, and both setters return this so calls can be chained.
 */
package com.branovia.reports.dto;

public class ComputerComplianceReportByOsDto {
    private String os = "";
    private Float compliance = null;

    public String getOs() {
        return os;
    }

    public Float getCompliance() {
        return compliance;
    }

    public ComputerComplianceReportByOsDto setOs(String os) {
        this.os = os;
        return this;
    }

    public ComputerComplianceReportByOsDto setCompliance(Float compliance) {
        this.compliance = compliance;
        return this;
    }
}
