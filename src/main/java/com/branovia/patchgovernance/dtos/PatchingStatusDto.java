/*
 * Counts patching actions by outcome (applied, in progress, failed and not applied), with JSON
 * keys matching the field names.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PatchingStatusDto {

    /**
     * These are boxed Integers, so a key missing from the JSON stays null rather than reading as
     * 0; code summing these must handle null.
     */
    @JsonProperty("appliedActions")
    private Integer appliedActions;

    @JsonProperty("inProgressActions")
    private Integer inProgressActions;

    @JsonProperty("failedActions")
    private Integer failedActions;

    @JsonProperty("notAppliedActions")
    private Integer notAppliedActions;

    /**
     * Explicit no-argument constructor, which Jackson uses to create the instance before filling
     * the fields.
     */
    public PatchingStatusDto() {
    }

    // Getters and Setters
    public Integer getAppliedActions() {
        return appliedActions;
    }

    public void setAppliedActions(Integer appliedActions) {
        this.appliedActions = appliedActions;
    }

    public Integer getInProgressActions() {
        return inProgressActions;
    }

    public void setInProgressActions(Integer inProgressActions) {
        this.inProgressActions = inProgressActions;
    }

    public Integer getFailedActions() {
        return failedActions;
    }

    public void setFailedActions(Integer failedActions) {
        this.failedActions = failedActions;
    }

    public Integer getNotAppliedActions() {
        return notAppliedActions;
    }

    public void setNotAppliedActions(Integer notAppliedActions) {
        this.notAppliedActions = notAppliedActions;
    }

}
