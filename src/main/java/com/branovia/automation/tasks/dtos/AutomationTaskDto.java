/*
 * Describes an automation task for transfer. It holds the task's name, the script it uses by both
 * name and id, its execution command, audit fields and timeout. It also holds its parameters, exit
 * code mappings, activity and scheduler counts, and connected workflow names. Jackson skips
 * unknown JSON properties when reading it, so a payload with extra fields still deserializes. All
 * setters but one return this for chained building.
 */
package com.branovia.automation.tasks.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branovia.rest.dtos.BaseDto;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomationTaskDto extends BaseDto<AutomationTaskDto> {
    private String name;
    private String scriptName;
    private String category;
    private String type;
    private String description;
    private String executionCommand;
    private String createdBy;
    /**
     * There is no constructor here, so unlike AutomationScriptDto, creationTime and
     * modificationTime stay 0 until a caller sets them.
     */
    private long creationTime;
    private String modifiedBy;
    private long modificationTime;
    /**
     * The explicit 0 equals an int's default, so leaving setTimeOutSec uncalled leaves 0.
     */
    private int timeOutSec = 0;
    private List<AutomationTaskParameterDto> parameters;
    private List<AutomationTaskExitCodeDto> exitCodes;
    /**
     * Stored independently of parameters, so it matches parameters.size() only if whoever fills
     * the object keeps the two in step.
     */
    private int numParameters;
    /**
     * Set separately from scriptName; nothing here ties the id to the name.
     */
    private Long scriptId;
    private boolean internal;
    /**
     * Both counts are boxed, Integer here and Long below, so each stays null until set, which
     * differs from a count of 0. Unboxing either one while it is null throws NullPointerException.
     */
    private Integer activitiesCount;
    private Long automationTaskSchedulersCount;
    private List<String> connectedWorkflows;

    public String getName() {
        return name;
    }

    public AutomationTaskDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getScriptName() {
        return scriptName;
    }

    public AutomationTaskDto setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationTaskDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public AutomationTaskDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getType() {
        return type;
    }

    public AutomationTaskDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getExecutionCommand() {
        return executionCommand;
    }

    public AutomationTaskDto setExecutionCommand(String executionCommand) {
        this.executionCommand = executionCommand;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public AutomationTaskDto setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public AutomationTaskDto setCreationTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public AutomationTaskDto setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public AutomationTaskDto setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
        return this;
    }

    public List<AutomationTaskParameterDto> getParameters() {
        return parameters;
    }

    public AutomationTaskDto setParameters(List<AutomationTaskParameterDto> parameters) {
        this.parameters = parameters;
        return this;
    }

    public int getNumParameters() {
        return numParameters;
    }

    public AutomationTaskDto setNumParameters(int numParameters) {
        this.numParameters = numParameters;
        return this;
    }

    public int getTimeOutSec() {
        return timeOutSec;
    }

    public AutomationTaskDto setTimeOutSec(int timeOutSec) {
        this.timeOutSec = timeOutSec;
        return this;
    }

    public Long getScriptId() {
        return scriptId;
    }

    public AutomationTaskDto setScriptId(Long scriptId) {
        this.scriptId = scriptId;
        return this;
    }

    public boolean isInternal() {
        return internal;
    }

    public AutomationTaskDto setInternal(boolean internal) {
        this.internal = internal;
        return this;
    }

    public Integer getActivitiesCount() {
        return activitiesCount;
    }

    public AutomationTaskDto setActivitiesCount(Integer activitiesCount) {
        this.activitiesCount = activitiesCount;
        return this;
    }

    public List<String> getConnectedWorkflows() {
        return connectedWorkflows;
    }

    public AutomationTaskDto setConnectedWorkflows(List<String> connectedWorkflows) {
        this.connectedWorkflows = connectedWorkflows;
        return this;
    }

    public List<AutomationTaskExitCodeDto> getExitCodes() {
        return exitCodes;
    }

    public AutomationTaskDto setExitCodes(List<AutomationTaskExitCodeDto> exitCodes) {
        this.exitCodes = exitCodes;
        return this;
    }

    public Long getAutomationTaskSchedulersCount() {
        return automationTaskSchedulersCount;
    }

    /**
     * Returns nothing, unlike every other setter here, so it must be called as its own statement
     * and cannot sit inside a chain.
     */
    public void setAutomationTaskSchedulersCount(Long automationTaskSchedulersCount) {
        this.automationTaskSchedulersCount = automationTaskSchedulersCount;
    }
}
