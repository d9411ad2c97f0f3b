/*
 * Carries patch install counts for one endpoint id, optionally tagged with a severity and
 * category, and derives a compliance percentage from those counts; setters return this for
 * chaining.
 */
package com.branovia.pg.envinsights.dtos;

import com.branovia.patchgovernance.entities.UpdateSeverity;

public class ComplianceDto {
    private long id;
    private int installedCnt = 0;
    private int missingCnt = 0;
    private UpdateSeverity severity;
    private String category;


    public long getId() {
        return id;
    }

    public ComplianceDto setId(long id) {
        this.id = id;
        return this;
    }

    public int getCompliance() {
        // Integer percentage of installed out of all counted, truncated: 2 installed and 1 missing
        // gives 200 / 3 = 66. With no counts it returns 0 rather than dividing by zero.
        if (installedCnt == 0 && missingCnt == 0)
            return 0;
        return installedCnt * 100 / (installedCnt + missingCnt);
    }

    public int getInstalledCnt() {
        return installedCnt;
    }

    public ComplianceDto setInstalledCnt(int installedCnt) {
        this.installedCnt = installedCnt;
        return this;
    }

    public int getMissingCnt() {
        return missingCnt;
    }

    public ComplianceDto setMissingCnt(int missingCnt) {
        this.missingCnt = missingCnt;
        return this;
    }

    public ComplianceDto setSeverity(UpdateSeverity severity) {
        this.severity = severity;
        return this;
    }

    public UpdateSeverity getSeverity() {
        return severity;
    }

    public ComplianceDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getCategory() {
        return category;
    }
}
