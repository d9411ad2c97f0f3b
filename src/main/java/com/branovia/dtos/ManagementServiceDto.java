/*
 * Describes a management service as a mutable bean: its name and tool, revision and timing values,
 * the backend it runs on, an optional orchestration script with delay and description, and a list
 * of key/value variables. Each setter assigns one field and returns this, so an instance can be
 * built in one chained expression. When Jackson reads JSON into this class, properties with no
 * matching field are skipped instead of failing.
 */
package com.branovia.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown properties in incoming JSON are dropped rather than raising
 * UnrecognizedPropertyException, so payloads with extra fields still map onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementServiceDto extends BaseDto<ManagementServiceDto> {

    private String name;

    /**
     * Numeric fields are boxed Longs, so an unset value stays null instead of defaulting to zero.
     */
    private Long managementToolId;

    private String managementToolVersion;

    private String revision;

    private Long deployedOn;

    private Long lastUpdated;

    private String imageSrc;

    private String comment;

    /**
     * backendId and backendName are set separately; nothing here keeps them in step.
     */
    private Long backendId;

    private String backendName;

    /**
     * A nested object, not an id; it stays null until setOrchestrationScript is called.
     */
    private OrchestrationScriptDto orchestrationScript;

    private String backendPolicyGroup;

    private Long orchestrationDelaySec;

    private String orchestrationDescription;

    /**
     * Starts as an empty list, so getVariables does not return null on a fresh instance;
     * setVariables(null) would change that.
     */
    private List<ManagementServicePropertyDto> variables = new ArrayList<>();

    public String getName() {
        return name;
    }

    public ManagementServiceDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getRevision() {
        return revision;
    }

    public ManagementServiceDto setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    /**
     * The parameter name differs from the field, but the value is stored in imageSrc unchanged.
     */
    public ManagementServiceDto setImageSrc(String toolIconUrl) {
        this.imageSrc = toolIconUrl;
        return this;
    }

    public Long getManagementToolId() {
        return managementToolId;
    }

    public ManagementServiceDto setManagementToolId(Long managementToolId) {
        this.managementToolId = managementToolId;
        return this;
    }

    public String getManagementToolVersion() {
        return managementToolVersion;
    }

    public ManagementServiceDto setManagementToolVersion(String managementToolVersion) {
        this.managementToolVersion = managementToolVersion;
        return this;
    }

    public Long getDeployedOn() {
        return deployedOn;
    }

    public ManagementServiceDto setDeployedOn(Long deployedOn) {
        this.deployedOn = deployedOn;
        return this;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public ManagementServiceDto setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public ManagementServiceDto setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object.
     */
    public List<ManagementServicePropertyDto> getVariables() {
        return variables;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through here.
     */
    public ManagementServiceDto setVariables(List<ManagementServicePropertyDto> variables) {
        this.variables = variables;
        return this;
    }

    public Long getBackendId() {
        return backendId;
    }

    public ManagementServiceDto setBackendId(Long backendId) {
        this.backendId = backendId;
        return this;
    }

    public OrchestrationScriptDto getOrchestrationScript() {
        return orchestrationScript;
    }

    public ManagementServiceDto setOrchestrationScript(OrchestrationScriptDto orchestrationScript) {
        this.orchestrationScript = orchestrationScript;
        return this;
    }

    public String getBackendPolicyGroup() {
        return backendPolicyGroup;
    }

    public ManagementServiceDto setBackendPolicyGroup(String backendPolicyGroup) {
        this.backendPolicyGroup = backendPolicyGroup;
        return this;
    }

    public Long getOrchestrationDelaySec() {
        return orchestrationDelaySec;
    }

    public ManagementServiceDto setOrchestrationDelaySec(Long orchestrationDelaySec) {
        this.orchestrationDelaySec = orchestrationDelaySec;
        return this;
    }

    public String getOrchestrationDescription() {
        return orchestrationDescription;
    }

    public ManagementServiceDto setOrchestrationDescription(String orchestrationDescription) {
        this.orchestrationDescription = orchestrationDescription;
        return this;
    }

    public String getBackendName() {
        return backendName;
    }

    public ManagementServiceDto setBackendName(String backendName) {
        this.backendName = backendName;
        return this;
    }
}
