/*
 * Groups one computer's patch list with its id, name, patch status and remediation plan id. The
 * JSON keys computerId, computerName and patches map onto the shorter field names id, name and
 * patchList, so the Java names and the wire names differ. All setters return void, and no field
 * has a default value.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ComputerPatchesDto {

    @JsonProperty("computerId")
    private Long id;

    @JsonProperty("computerName")
    private String name;

    @JsonProperty("patchStatus")
    private String patchStatus;

    @JsonProperty("remediationPlanId")
    private Long remediationPlanId;

    /**
     * Stored and returned as the same reference, with no copy, and may be null when the key is
     * absent.
     */
    @JsonProperty("patches")
    private List<ComputerPatchDto> patchList;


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

    public String getPatchStatus() {
        return patchStatus;
    }

    public void setPatchStatus(String patchStatus) {
        this.patchStatus = patchStatus;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public void setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
    }

    public List<ComputerPatchDto> getPatchList() {
        return patchList;
    }

    public void setPatchList(List<ComputerPatchDto> patchList) {
        this.patchList = patchList;
    }
}
