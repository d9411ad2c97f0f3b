/*
 * Carries one computer's compliance snapshot to JSON: identity, groups, tags, patch and task
 * counts, scan times, next time slot, and the per-computer results held in the nexposeCompliance,
 * tenableScCompliance and vulnerabilityScan fields. Callers build it field by field, mostly
 * through setters that return the same instance for chaining. Jackson then writes it using the
 * names given in the @JsonProperty annotations. The only derived value is exemptionExists, which
 * asks the attached require-attention data and treats its absence as no exemption.
 */
package com.branovia.patchgovernance.dtos.compliance;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.core.tags.dtos.TagDto;
import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.management.tenable.entities.jpa.TenableScComputerCompliance;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.VulnerabilityScanDto;
import com.branovia.utils.ComputerManagement;

import java.util.List;

/**
 * Instances are mutable and not synchronized, and each setter overwrites one field without
 * validation, so nulls and negative counts pass through unchanged.
 */
public class ComputerComplianceDto {

    /**
     * Jackson ties this field to getId and setId, so the whole property is written and read as
     * computerId rather than id; the same renaming applies to name, computerGroups, cvss and ip
     * below.
     */
    @JsonProperty("computerId")
    private Long id;
    @JsonProperty("endpointServerId")
    private Long endpointServerId;
    @JsonProperty("computerName")
    private String name;
    @JsonProperty("computerGroup")
    private List<String> computerGroups;
    @JsonProperty("remediationPlanId")
    private Long remediationPlanId;
    @JsonProperty("computerOs")
    private String computerOs;
    /**
     * Boxed Long and Integer fields stay null until set, which lets a consumer tell a missing time
     * or count from a real zero.
     */
    @JsonProperty("lastPatchedTime")
    private Long lastPatchedTime;
    @JsonProperty("lastScannedTime")
    private Long lastScannedTime;
    @JsonProperty("installedCount")
    private Integer installedCount;
    @JsonProperty("notInstalledCount")
    private Integer notInstalledCount;
    @JsonProperty("failedCount")
    private Integer failedCount;
    /**
     * A Float, so null means no score was set; nothing here limits it to any range.
     */
    @JsonProperty("CVSS")
    private Float cvss;
    @JsonProperty("numRunningTasks")
    private Integer numRunningTasks;
    @JsonProperty("numPendingTasks")
    private Integer numPendingTasks;
    @JsonProperty("numCompletedTasks")
    private Integer numCompletedTasks;
    /**
     * Primitive flags, unlike the boxed fields, default to false, so an unset value cannot be told
     * apart from a real false.
     */
    @JsonProperty("connected")
    private boolean connected;
    @JsonProperty("machineStartTime")
    private Long machineStartTime;
    @JsonProperty("nextTimeSlotStart")
    private String nextTimeSlotStart;
    @JsonProperty("nextTimeSlotEnd")
    private String nextTimeSlotEnd;
    @JsonProperty("timezone")
    private String timezone;
    @JsonProperty("tags")
    private List<TagDto> tags;
    @JsonProperty("computerIp")
    private String ip;
    @JsonProperty("wsusOrReplica")
    private boolean wsusOrReplica;
    @JsonProperty("maintenanceWindowId")
    private Long maintenanceWindowId;
    private RequireAttentionComplianceDto requireAttentionCompliance;
    /**
     * An int rather than a boolean, starting at 0; setHasSuspension stores any value it is given.
     */
    private int hasSuspension = 0;
    /**
     * Starts as MANAGED, so an object built without setManagedBy reports the computer as managed.
     */
    private ComputerManagement managedBy = ComputerManagement.MANAGED;
    private NexposeComputerCompliance nexposeCompliance;
    private VulnerabilityScanDto[] vulnerabilityScan;

    private TenableScComputerCompliance tenableScCompliance;

    /**
     * Returns the stored array itself, not a copy, so callers that modify its elements change this
     * object too.
     */
    public VulnerabilityScanDto[] getVulnerabilityScan() {
        return vulnerabilityScan;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in the middle of a chain; the same
     * holds for setHasSuspension, setManagedBy, setConnected, setMachineStartTime and
     * setMaintenanceWindowId.
     */
    public void setVulnerabilityScan(VulnerabilityScanDto[] vulnerabilityScan) {
        this.vulnerabilityScan = vulnerabilityScan;
    }

    public NexposeComputerCompliance getNexposeCompliance() {
        return nexposeCompliance;
    }

    public ComputerComplianceDto setNexposeCompliance(NexposeComputerCompliance nexposeCompliance) {
        this.nexposeCompliance = nexposeCompliance;
        return this;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns this, so a caller can write new ComputerComplianceDto().setId(1L).setName("pc-1") in
     * one expression.
     */
    public ComputerComplianceDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ComputerComplianceDto setName(String name) {
        this.name = name;
        return this;
    }

    public Long getEndpointServerId() {
        return endpointServerId;
    }

    public ComputerComplianceDto setEndpointServerId(Long endpointServerId) {
        this.endpointServerId = endpointServerId;
        return this;
    }

    public List<String> getComputerGroups() {
        return computerGroups;
    }

    public ComputerComplianceDto setComputerGroups(List<String> computerGroups) {
        this.computerGroups = computerGroups;
        return this;
    }

    public String getComputerOs() {
        return computerOs;
    }

    public ComputerComplianceDto setComputerOs(String computerOs) {
        this.computerOs = computerOs;
        return this;
    }

    public Long getLastPatchedTime() {
        return lastPatchedTime;
    }

    public ComputerComplianceDto setLastPatchedTime(Long lastPatchedTime) {
        this.lastPatchedTime = lastPatchedTime;
        return this;
    }

    public Long getLastScannedTime() {
        return lastScannedTime;
    }

    public ComputerComplianceDto setLastScannedTime(Long lastScannedTime) {
        this.lastScannedTime = lastScannedTime;
        return this;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public ComputerComplianceDto setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
        return this;
    }

    public Integer getInstalledCount() {
        return installedCount;
    }

    public ComputerComplianceDto setInstalledCount(Integer installedCount) {
        this.installedCount = installedCount;
        return this;
    }

    public Integer getNotInstalledCount() {
        return notInstalledCount;
    }

    public ComputerComplianceDto setNotInstalledCount(Integer notInstalledCount) {
        this.notInstalledCount = notInstalledCount;
        return this;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public ComputerComplianceDto setFailedCount(Integer failedCount) {
        this.failedCount = failedCount;
        return this;
    }

    public Float getCvss() {
        return cvss;
    }

    public ComputerComplianceDto setCvss(Float cvss) {
        this.cvss = cvss;
        return this;
    }

    public Integer getNumRunningTasks() {
        return numRunningTasks;
    }

    public ComputerComplianceDto setNumRunningTasks(Integer numRunningTasks) {
        this.numRunningTasks = numRunningTasks;
        return this;
    }

    public Integer getNumPendingTasks() {
        return numPendingTasks;
    }

    public ComputerComplianceDto setNumPendingTasks(Integer numPendingTasks) {
        this.numPendingTasks = numPendingTasks;
        return this;
    }

    public Integer getNumCompletedTasks() {
        return numCompletedTasks;
    }

    public ComputerComplianceDto setNumCompletedTasks(Integer numCompletedTasks) {
        this.numCompletedTasks = numCompletedTasks;
        return this;
    }

    public int getHasSuspension() {
        return hasSuspension;
    }

    public void setHasSuspension(int hasSuspension) {
        this.hasSuspension = hasSuspension;
    }

    public RequireAttentionComplianceDto getRequireAttentionCompliance() {
        return requireAttentionCompliance;
    }

    public ComputerComplianceDto setRequireAttentionCompliance(RequireAttentionComplianceDto requireAttentionCompliance) {
        this.requireAttentionCompliance = requireAttentionCompliance;
        return this;
    }

    public void setManagedBy(ComputerManagement managedBy) {
        this.managedBy = managedBy;
    }

    public ComputerManagement getManagedBy() {
        return managedBy;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMachineStartTime(Long machineStartTime) {
        this.machineStartTime = machineStartTime;
    }

    public Long getMachineStartTime() {
        return machineStartTime;
    }

    public String getNextTimeSlotStart() {
        return nextTimeSlotStart;
    }

    public ComputerComplianceDto setNextTimeSlotStart(String nextTimeSlotStart) {
        this.nextTimeSlotStart = nextTimeSlotStart;
        return this;
    }

    public String getNextTimeSlotEnd() {
        return nextTimeSlotEnd;
    }

    public ComputerComplianceDto setNextTimeSlotEnd(String nextTimeSlotEnd) {
        this.nextTimeSlotEnd = nextTimeSlotEnd;
        return this;
    }

    /**
     * Stored apart from the nextTimeSlotStart and nextTimeSlotEnd strings; nothing here parses or
     * checks any of the three.
     */
    public ComputerComplianceDto setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * The entity is stored by reference as it is passed in, so later changes to that entity show
     * through this object.
     */
    public ComputerComplianceDto setTenableScCompliance(TenableScComputerCompliance tenableScCompliance) {
        this.tenableScCompliance = tenableScCompliance;
        return this;
    }

    public TenableScComputerCompliance getTenableScCompliance() {
        return tenableScCompliance;
    }

    public List<TagDto> getTags() {
        return tags;
    }

    public ComputerComplianceDto setTags(List<TagDto> tags) {
        this.tags = tags;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public ComputerComplianceDto setIp(String ip) {
        this.ip = ip;
        return this;
    }

    /**
     * Has no get or is prefix, so Jackson does not write it as a property; callers must invoke it
     * directly. With no require-attention data attached it answers false; otherwise the answer
     * comes wholly from that object.
     */
    public boolean exemptionExists() {
        // This guard keeps an object built without setRequireAttentionCompliance from throwing a
        // NullPointerException on the delegation below.
        if (requireAttentionCompliance == null) {
            return false;
        }
        return requireAttentionCompliance.exemptionExists();
    }

    public boolean isWsusOrReplica() {
        return wsusOrReplica;
    }

    public ComputerComplianceDto setWsusOrReplica(boolean wsusOrReplica) {
        this.wsusOrReplica = wsusOrReplica;
        return this;
    }

    public Long getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    /**
     * Takes a boxed Long, so passing null clears a window id that was set before.
     */
    public void setMaintenanceWindowId(Long maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
    }

}
