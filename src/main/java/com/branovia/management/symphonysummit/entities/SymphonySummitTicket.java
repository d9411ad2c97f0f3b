/*
 * Carries one change-request ticket as a Jackson-mapped bean, exchanged as JSON with the external
 * ticketing service. Most fields keep one JSON name in both directions through @JsonProperty.
 * Seven fields instead pair a @JsonGetter with a @JsonSetter of a different name, so the key
 * written when serializing differs from the key read when deserializing. Fields marked NON_NULL
 * are left out of the output while null, so optional values such as the cancel reason or closure
 * details appear only when set; the rest follow the mapper's own inclusion setting. The accessors
 * only store and return values, with no validation or conversion.
 */
package com.branovia.management.symphonysummit.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class SymphonySummitTicket {

    /**
     * This field has no annotation of its own. Its JSON names come from the accessors: it is
     * written as Support_Function and read from sup_function.
     */
    private String departmentCode;
    private String departmentName;
    @JsonProperty("Status")
    private String status;
    /**
     * Written as Change_CategoryID and read from ChangeCategoryID, with no underscore; see the
     * accessors.
     */
    private String changeCategoryId;
    @JsonProperty("Classification")
    private String classification;
    @JsonProperty("Information")
    private String information;
    @JsonProperty("Description")
    private String description;
    @JsonProperty("Category")
    private String category;
    @JsonProperty("ChangeTypeName")
    private String changeTypeName;
    /**
     * Spelled Requestor in JSON and Requester in Java. The field annotation also applies to
     * getRequesterName and setRequesterName, so the same key is used both ways.
     */
    @JsonProperty("Requestor_Name")
    private String requesterName;
    private String ownerWorkgroup;
    private String assignedWorkgroup;
    @JsonProperty("Risk")
    private String risk;
    @JsonProperty("Priority_Name")
    private String priorityName;
    @JsonProperty("Criticality_Name")
    private String criticalityName;
    @JsonProperty("Impact")
    private String impact;
    /**
     * Left out of serialized output while null. When present, it uses change_request_id in both
     * directions.
     */
    @JsonProperty("change_request_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String changeRequestId;
    @JsonProperty("Requestor_Id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String requesterId;
    /**
     * Written as CancelReason, and only while non-null.
     */
    @JsonProperty("CancelReason")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cancellationReason;
    /**
     * Kept as a raw string: no date format is applied or checked here. Its JSON names come from
     * the accessors.
     */
    private String plannedStartTime;
    private String plannedEndTime;
    @JsonProperty("ClosureCategoryID")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String closureCategoryId;
    @JsonProperty("ClosureCategoryName")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String closureCategoryName;
    @JsonProperty("Closure_Code")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String closureCode;
    @JsonProperty("BackOutPlanNotTestedReason")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String backoutPlanNotTestedReason;

    public void setChangeRequestId(String changeRequestId) {
        this.changeRequestId = changeRequestId;
    }

    public String getChangeRequestId() {
        return changeRequestId;
    }

    /**
     * Jackson uses this name only when serializing; reading takes sup_function through
     * setDepartmentCode. So {"sup_function":"D1"} read in is written back out as
     * {"Support_Function":"D1",...}, and a round trip does not reproduce the original key.
     */
    @JsonGetter("Support_Function")
    public String getDepartmentCode() {
        return departmentCode;
    }

    @JsonSetter("sup_function")
    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }

    @JsonGetter("Support_Function_Name")
    public String getDepartmentName() {
        return departmentName;
    }

    /**
     * Read from Sup_Function_Name, with different casing and a shorter prefix than the written key
     * Support_Function_Name.
     */
    @JsonSetter("Sup_Function_Name")
    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonGetter("Change_CategoryID")
    public String getChangeCategoryId() {
        return changeCategoryId;
    }

    /**
     * Deserialization matches ChangeCategoryID exactly. A payload that uses the written form
     * Change_CategoryID is not matched by this setter.
     */
    @JsonSetter("ChangeCategoryID")
    public void setChangeCategoryId(String changeCategoryId) {
        this.changeCategoryId = changeCategoryId;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChangeTypeName() {
        return changeTypeName;
    }

    public void setChangeTypeName(String changeTypeName) {
        this.changeTypeName = changeTypeName;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    @JsonGetter("Owner_Workgroup")
    public String getOwnerWorkgroup() {
        return ownerWorkgroup;
    }

    /**
     * The key read here contains a space, Owner Workgroup, while the key written uses an
     * underscore. Assigned Workgroup and both planned times follow the same pattern.
     */
    @JsonSetter("Owner Workgroup")
    public void setOwnerWorkgroup(String ownerWorkgroup) {
        this.ownerWorkgroup = ownerWorkgroup;
    }

    @JsonGetter("Assigned_Workgroup")
    public String getAssignedWorkgroup() {
        return assignedWorkgroup;
    }

    @JsonSetter("Assigned Workgroup")
    public void setAssignedWorkgroup(String assignedWorkgroup) {
        this.assignedWorkgroup = assignedWorkgroup;
    }

    public String getRisk() {
        return risk;
    }

    public void setRisk(String risk) {
        this.risk = risk;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public String getCriticalityName() {
        return criticalityName;
    }

    public void setCriticalityName(String criticalityName) {
        this.criticalityName = criticalityName;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public String getImpact() {
        return impact;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getCancellationReason() {
        return cancellationReason;
    }

    public void setCancellationReason(String cancellationReason) {
        this.cancellationReason = cancellationReason;
    }

    @JsonGetter("Planned_Start_Time")
    public String getPlannedStartTime() {
        return plannedStartTime;
    }

    /**
     * Incoming JSON must use the spaced key Planned Start Time, while output uses
     * Planned_Start_Time.
     */
    @JsonSetter("Planned Start Time")
    public void setPlannedStartTime(String plannedStartTime) {
        this.plannedStartTime = plannedStartTime;
    }

    @JsonGetter("Planned_End_Time")
    public String getPlannedEndTime() {
        return plannedEndTime;
    }

    @JsonSetter("Planned End Time")
    public void setPlannedEndTime(String plannedEndTime) {
        this.plannedEndTime = plannedEndTime;
    }

    public String getClosureCategoryId() {
        return closureCategoryId;
    }

    /**
     * The ClosureCategoryID key is set by the field annotation and applies both ways, and the
     * value is omitted from output while null.
     */
    public void setClosureCategoryId(String closureCategoryId) {
        this.closureCategoryId = closureCategoryId;
    }

    public String getClosureCategoryName() {
        return closureCategoryName;
    }

    public void setClosureCategoryName(String closureCategoryName) {
        this.closureCategoryName = closureCategoryName;
    }

    public String getClosureCode() {
        return closureCode;
    }

    public void setClosureCode(String closureCode) {
        this.closureCode = closureCode;
    }

    public String getBackoutPlanNotTestedReason() {
        return backoutPlanNotTestedReason;
    }

    /**
     * Maps to BackOutPlanNotTestedReason in both directions and is sent only when non-null.
     */
    public void setBackoutPlanNotTestedReason(String backoutPlanNotTestedReason) {
        this.backoutPlanNotTestedReason = backoutPlanNotTestedReason;
    }
}
