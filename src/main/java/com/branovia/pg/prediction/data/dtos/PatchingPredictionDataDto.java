/*
 * Carries one patching prediction record: the endpoint's state and resources, its OS, installed
 * agents and patches, the automation activity's output and exit code, the remediation plan and
 * group, and the maintenance window. Every setter except setType returns this, so a record is
 * filled by one chain of calls. Implementing CoreServerIdAware lets code read the core server id
 * without knowing which record kind it holds. No setter validates or copies its argument, so lists
 * and dates are stored and returned by reference.
 */
package com.branovia.pg.prediction.data.dtos;

import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;

import java.util.Date;
import java.util.List;

public class PatchingPredictionDataDto implements CoreServerIdAware {

    /**
     * Holds the same text as CoreServerIdAware.PATCHING but as a separate literal, so changing one
     * does not change the other. setType can overwrite it with any value, including null.
     */
    private String type = "patching";
    // generic stuff.
    private Date creationTime = new Date();
    private String managerVersion;

    // OS stuff
    private String coreServerId;
    /**
     * These endpoint and connector values are plain snapshots with no defaults, so each stays null
     * unless its setter is called.
     */
    private EndpointServerPowerState endpointPowerState;
    private EndpointServerStatus endpointStatus;
    private VLinkStatus connectorStatus;
    private VLinkState connectorState;
    /**
     * Boxed numeric fields stay null when not set, so a missing reading is distinct from zero.
     */
    private Integer numCpu;
    private Integer cpuUtilization;
    /**
     * Each size and its utilization use the kilobyte unit named in the field, so a fraction used
     * comes from dividing them: 4194304 of 8388608 gives 0.5.
     */
    private Long memorySizeKb;
    private Long memoryUtilizationKb;
    private Long diskSpaceKb;
    private Long diskSpaceUtilizationKb;
    private OsName osName;
    private OsArchitecture architecture;
    /**
     * A single free-text region string, not split by cloud provider.
     */
    private String awsOrAzureRegion;

    // installed agents and patches
    private List<AgentDto> installedTools;
    /**
     * Installed patches are kept as plain strings, whereas the patches list below holds PatchDto
     * objects with status and size.
     */
    private List<String> allInstalledPatches;

    // patching stuff
    private String automationActivityId;
    /**
     * exitCode is boxed, so an unset exit code is null rather than zero.
     */
    private String activityOutput;
    private Long exitCode;
    /**
     * Both lists are held by reference, so later changes to the caller's list show up in this
     * record.
     */
    private List<String> scriptArguments;
    private List<PatchDto> patches;

    private String rpId;
    /**
     * This count is stored separately from the patches list, and nothing here makes it equal
     * patches.size().
     */
    private Long numPatchesInRp;
    private String groupId;

    // maintenance window stuff
    private String maintenanceWindowId; // can be null
    private Date mwStartTime; // can be null
    private Date mwEndTime; // can be null

    /**
     * Returns the construction instant unless setCreationTime replaced it. The Date is the stored
     * instance, so mutating it changes this record.
     */
    public Date getCreationTime() {
        return creationTime;
    }

    public PatchingPredictionDataDto setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    /**
     * Lets code holding only a CoreServerIdAware reference read the id of a patching record.
     */
    @Override
    public String getCoreServerId() {
        return coreServerId;
    }

    public PatchingPredictionDataDto setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
        return this;
    }

    public OsName getOsName() {
        return osName;
    }

    public PatchingPredictionDataDto setOsName(OsName osName) {
        this.osName = osName;
        return this;
    }

    public OsArchitecture getArchitecture() {
        return architecture;
    }

    public PatchingPredictionDataDto setArchitecture(OsArchitecture architecture) {
        this.architecture = architecture;
        return this;
    }

    public List<String> getScriptArguments() {
        return scriptArguments;
    }

    public PatchingPredictionDataDto setScriptArguments(List<String> scriptArguments) {
        this.scriptArguments = scriptArguments;
        return this;
    }

    public List<PatchDto> getPatches() {
        return patches;
    }

    public PatchingPredictionDataDto setPatches(List<PatchDto> patches) {
        this.patches = patches;
        return this;
    }

    public String getRpId() {
        return rpId;
    }

    public PatchingPredictionDataDto setRpId(String rpId) {
        this.rpId = rpId;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public PatchingPredictionDataDto setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public List<String> getAllInstalledPatches() {
        return allInstalledPatches;
    }

    public PatchingPredictionDataDto setAllInstalledPatches(List<String> allInstalledPatches) {
        this.allInstalledPatches = allInstalledPatches;
        return this;
    }

    public List<AgentDto> getInstalledTools() {
        return installedTools;
    }

    public PatchingPredictionDataDto setInstalledTools(List<AgentDto> installedTools) {
        this.installedTools = installedTools;
        return this;
    }

    public Long getNumPatchesInRp() {
        return numPatchesInRp;
    }

    public PatchingPredictionDataDto setNumPatchesInRp(Long numPatchesInRp) {
        this.numPatchesInRp = numPatchesInRp;
        return this;
    }

    public EndpointServerPowerState getEndpointPowerState() {
        return endpointPowerState;
    }

    public PatchingPredictionDataDto setEndpointPowerState(EndpointServerPowerState endpointPowerState) {
        this.endpointPowerState = endpointPowerState;
        return this;
    }

    public EndpointServerStatus getEndpointStatus() {
        return endpointStatus;
    }

    public PatchingPredictionDataDto setEndpointStatus(EndpointServerStatus endpointStatus) {
        this.endpointStatus = endpointStatus;
        return this;
    }

    public VLinkStatus getConnectorStatus() {
        return connectorStatus;
    }

    public PatchingPredictionDataDto setConnectorStatus(VLinkStatus connectorStatus) {
        this.connectorStatus = connectorStatus;
        return this;
    }

    public VLinkState getConnectorState() {
        return connectorState;
    }

    public PatchingPredictionDataDto setConnectorState(VLinkState connectorState) {
        this.connectorState = connectorState;
        return this;
    }

    public String getAutomationActivityId() {
        return automationActivityId;
    }

    public PatchingPredictionDataDto setAutomationActivityId(String automationActivityId) {
        this.automationActivityId = automationActivityId;
        return this;
    }

    public String getActivityOutput() {
        return activityOutput;
    }

    public PatchingPredictionDataDto setActivityOutput(String activityOutput) {
        this.activityOutput = activityOutput;
        return this;
    }

    public Long getExitCode() {
        return exitCode;
    }

    /**
     * Accepts null, which clears a previously set exit code.
     */
    public PatchingPredictionDataDto setExitCode(Long exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public Integer getNumCpu() {
        return numCpu;
    }

    public PatchingPredictionDataDto setNumCpu(Integer numCpu) {
        this.numCpu = numCpu;
        return this;
    }

    public Integer getCpuUtilization() {
        return cpuUtilization;
    }

    /**
     * No range check is applied, so any Integer, negative values included, is stored unchanged.
     */
    public PatchingPredictionDataDto setCpuUtilization(Integer cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
        return this;
    }

    public Long getMemorySizeKb() {
        return memorySizeKb;
    }

    public PatchingPredictionDataDto setMemorySizeKb(Long memorySizeKb) {
        this.memorySizeKb = memorySizeKb;
        return this;
    }

    public Long getMemoryUtilizationKb() {
        return memoryUtilizationKb;
    }

    public PatchingPredictionDataDto setMemoryUtilizationKb(Long memoryUtilizationKb) {
        this.memoryUtilizationKb = memoryUtilizationKb;
        return this;
    }

    public Long getDiskSpaceKb() {
        return diskSpaceKb;
    }

    public PatchingPredictionDataDto setDiskSpaceKb(Long diskSpaceKb) {
        this.diskSpaceKb = diskSpaceKb;
        return this;
    }

    public Long getDiskSpaceUtilizationKb() {
        return diskSpaceUtilizationKb;
    }

    public PatchingPredictionDataDto setDiskSpaceUtilizationKb(Long diskSpaceUtilizationKb) {
        this.diskSpaceUtilizationKb = diskSpaceUtilizationKb;
        return this;
    }

    public String getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    public PatchingPredictionDataDto setMaintenanceWindowId(String maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
        return this;
    }

    public Date getMwStartTime() {
        return mwStartTime;
    }

    /**
     * Start and end are set independently. Nothing checks that start precedes end, or that both
     * are present whenever maintenanceWindowId is set.
     */
    public PatchingPredictionDataDto setMwStartTime(Date mwStartTime) {
        this.mwStartTime = mwStartTime;
        return this;
    }

    public Date getMwEndTime() {
        return mwEndTime;
    }

    public PatchingPredictionDataDto setMwEndTime(Date mwEndTime) {
        this.mwEndTime = mwEndTime;
        return this;
    }

    public String getAwsOrAzureRegion() {
        return awsOrAzureRegion;
    }

    public PatchingPredictionDataDto setAwsOrAzureRegion(String awsOrAzureRegion) {
        this.awsOrAzureRegion = awsOrAzureRegion;
        return this;
    }

    /**
     * Returns this like the other setters, although it is declared after most of them.
     */
    public PatchingPredictionDataDto setManagerVersion(String managerVersion) {
        this.managerVersion = managerVersion;
        return this;
    }

    public String getManagerVersion() {
        return managerVersion;
    }

    /**
     * Reports the record kind, which is "patching" unless setType changed it.
     */
    public String getType() {
        return type;
    }

    /**
     * Unlike the other setters it returns void, so it cannot appear inside a setter chain and must
     * be called as a separate statement.
     */
    public void setType(String type) {
        this.type = type;
    }
}
