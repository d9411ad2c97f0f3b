/*
 * A plain bean with one getter and setter per field and no logic; besides the workflow's own
 * settings, it carries who created and changed it and which plans and auto rules reference it.
 */
package com.branovia.management.patch.workflow.management.api.dtos;

import java.util.List;

/**
 * A workflow as the workflows endpoints read and write it. Task orders are the stored comma-separated task id strings; times are epoch milliseconds.
 */
public class WorkFlowDto {

    private Long id;
    private String name;
    private String description;
    /**
     * A primitive defaults to false, so input without this key reads as not the default workflow.
     */
    private boolean defaultWorkFlow;
    /**
     * E.g. "12,7,30" lists tasks 12, 7 and 30 in that order; the string is kept as is and not
     * split or checked here.
     */
    private String prePatchingTasksOrder;
    private String postPatchingTasksOrder;
    private String createdBy;
    /**
     * The times are boxed, so they can be null; e.g. 1000 means one second after the epoch.
     */
    private Long creationTime;
    private String modifiedBy;
    private Long modificationTime;
    private String osName;
    /**
     * Also a primitive, so it is false when the key is missing from the input.
     */
    private boolean editable;
    /**
     * A null list and an empty list stay distinct; nothing in this class turns one into the other.
     */
    private List<UsedByRemediationPlanDto> activeRps;
    private List<UsedByAutoRPRuleDto> autoRpRules;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The is- prefix makes bean tools, Jackson included, expose this property as defaultWorkFlow.
     */
    public boolean isDefaultWorkFlow() {
        return defaultWorkFlow;
    }

    public void setDefaultWorkFlow(boolean defaultWorkFlow) {
        this.defaultWorkFlow = defaultWorkFlow;
    }

    public String getPrePatchingTasksOrder() {
        return prePatchingTasksOrder;
    }

    public void setPrePatchingTasksOrder(String prePatchingTasksOrder) {
        this.prePatchingTasksOrder = prePatchingTasksOrder;
    }

    public String getPostPatchingTasksOrder() {
        return postPatchingTasksOrder;
    }

    public void setPostPatchingTasksOrder(String postPatchingTasksOrder) {
        this.postPatchingTasksOrder = postPatchingTasksOrder;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<UsedByRemediationPlanDto> getActiveRps() {
        return activeRps;
    }

    public void setActiveRps(List<UsedByRemediationPlanDto> activeRps) {
        this.activeRps = activeRps;
    }

    public List<UsedByAutoRPRuleDto> getAutoRpRules() {
        return autoRpRules;
    }

    public void setAutoRpRules(List<UsedByAutoRPRuleDto> autoRpRules) {
        this.autoRpRules = autoRpRules;
    }
}
