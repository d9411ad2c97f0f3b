/*
 * Carries one computer's row for the compliance report: identity and location fields, plan and
 * group, patch counters, compliance, last reboot, vulnerability counters, per-scan totals,
 * exemptions and task counts. It only stores values through plain getters and void setters, with
 * no validation or derivation, so primitive fields read 0 until set while boxed fields read null.
 */
package com.branovia.reports.dto;

import java.util.List;
import java.util.Map;

public class ComputerComplianceReportDto {

    private String name;
    private String ip;
    private String hostname;
    private String fullDomainName;
    private String computerOs;
    /**
     * Boxed, so it stays null until set, which a primitive long could not show.
     */
    private Long remediationPlan;
    private String group;
    /**
     * The three patch counters are primitives defaulting to 0, so a row never filled in reads as
     * zero installed, missing and failed rather than unknown.
     */
    private int patchingStatusInstalled;
    private int patchingStatusMissing;
    private int patchingStatusFailed;
    /**
     * Primitive float defaulting to 0; nothing here bounds its range.
     */
    private float epCompliance;
    /**
     * Boxed, so it stays null until set.
     */
    private Long lastRebootTime;
    /**
     * The five nexpose counters are boxed and stay null when unset, while nexposeRiskScore is a
     * primitive float that reads 0.0 when unset.
     */
    private Integer nexposeCritical;
    private Integer nexposeExploits;
    private Integer nexposeMalwareKits;
    private Integer nexposeSevere;
    private Integer nexposeTotal;
    private float nexposeRiskScore;
    /**
     * Maps a string key to an immutable total and needed pair for each scan.
     */
    private Map<String, VulnerabilityScanReportDto> vulnerabilityScans;
    private List<String> exemptions;

    /**
     * Task counts are boxed, so each stays null until set.
     */
    private Integer numPendingTasks;
    private Integer numRunningTasks;
    private Integer numCompletedTasks;

    /**
     * Both counts are final and set only in the constructor; nothing checks that needed is at most
     * total or that either is non-negative.
     */
    public static class VulnerabilityScanReportDto {
        private final int total;
        private final int needed;

        public VulnerabilityScanReportDto(final int total, final int needed) {
            this.total = total;
            this.needed = needed;
        }

        public int getNeeded() {
            return needed;
        }

        public int getTotal() {
            return total;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getComputerOs() {
        return computerOs;
    }

    public void setComputerOs(String computerOs) {
        this.computerOs = computerOs;
    }

    public Long getRemediationPlan() {
        return remediationPlan;
    }

    public void setRemediationPlan(Long remediationPlan) {
        this.remediationPlan = remediationPlan;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getPatchingStatusInstalled() {
        return patchingStatusInstalled;
    }

    public void setPatchingStatusInstalled(int patchingStatusInstalled) {
        this.patchingStatusInstalled = patchingStatusInstalled;
    }

    public int getPatchingStatusMissing() {
        return patchingStatusMissing;
    }

    public void setPatchingStatusMissing(int patchingStatusMissing) {
        this.patchingStatusMissing = patchingStatusMissing;
    }

    public int getPatchingStatusFailed() {
        return patchingStatusFailed;
    }

    public void setPatchingStatusFailed(int patchingStatusFailed) {
        this.patchingStatusFailed = patchingStatusFailed;
    }

    public float getEpCompliance() {
        return epCompliance;
    }

    public void setEpCompliance(float epCompliance) {
        this.epCompliance = epCompliance;
    }

    public Long getLastRebootTime() {
        return lastRebootTime;
    }

    public void setLastRebootTime(Long lastRebootTime) {
        this.lastRebootTime = lastRebootTime;
    }

    public Integer getNexposeCritical() {
        return nexposeCritical;
    }

    public void setNexposeCritical(Integer nexposeCritical) {
        this.nexposeCritical = nexposeCritical;
    }

    public Integer getNexposeExploits() {
        return nexposeExploits;
    }

    public void setNexposeExploits(Integer nexposeExploits) {
        this.nexposeExploits = nexposeExploits;
    }

    public Integer getNexposeMalwareKits() {
        return nexposeMalwareKits;
    }

    public void setNexposeMalwareKits(Integer nexposeMalwareKits) {
        this.nexposeMalwareKits = nexposeMalwareKits;
    }

    public Integer getNexposeSevere() {
        return nexposeSevere;
    }

    public void setNexposeSevere(Integer nexposeSevere) {
        this.nexposeSevere = nexposeSevere;
    }

    public Integer getNexposeTotal() {
        return nexposeTotal;
    }

    public void setNexposeTotal(Integer nexposeTotal) {
        this.nexposeTotal = nexposeTotal;
    }

    public float getNexposeRiskScore() {
        return nexposeRiskScore;
    }

    public void setNexposeRiskScore(float nexposeRiskScore) {
        this.nexposeRiskScore = nexposeRiskScore;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this DTO.
     */
    public Map<String, VulnerabilityScanReportDto> getVulnerabilityScans() {
        return vulnerabilityScans;
    }

    /**
     * Keeps the caller's map by reference without copying.
     */
    public void setVulnerabilityScans(Map<String, VulnerabilityScanReportDto> vulnerabilityScans) {
        this.vulnerabilityScans = vulnerabilityScans;
    }

    /**
     * Returns the stored list itself, so edits by the caller alter this DTO.
     */
    public List<String> getExemptions() {
        return exemptions;
    }

    /**
     * Keeps the caller's list by reference, so later edits to it show up here.
     */
    public void setExemptions(List<String> exemptions) {
        this.exemptions = exemptions;
    }

    public Integer getNumPendingTasks() {
        return numPendingTasks;
    }

    public void setNumPendingTasks(final Integer numPendingTasks) {
        this.numPendingTasks = numPendingTasks;
    }

    public Integer getNumRunningTasks() {
        return numRunningTasks;
    }

    public void setNumRunningTasks(final Integer numRunningTasks) {
        this.numRunningTasks = numRunningTasks;
    }

    public Integer getNumCompletedTasks() {
        return numCompletedTasks;
    }

    public void setNumCompletedTasks(final Integer numCompletedTasks) {
        this.numCompletedTasks = numCompletedTasks;
    }

    public String getFullDomainName() {
        return fullDomainName;
    }

    /**
     * Set independently of hostname; nothing here derives one from the other.
     */
    public void setFullDomainName(final String fullDomainName) {
        this.fullDomainName = fullDomainName;
    }
}
