/*
 * Carries one remediation plan's data as a flat bean that Jackson maps to and from JSON. Most
 * fields carry @JsonProperty, so the annotation fixes their JSON key. The fields without it get
 * their key from their accessors under bean naming. The only state is these fields, and no method
 * reads another field or checks a value, so keeping related values consistent is up to callers.
 * Some setters return this for chaining, while the rest return void.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;

import java.util.Date;

/**
 * Jackson drops the isFilterMatch key in both directions, so input that carries it is not rejected
 * as an unknown property.
 */
@JsonIgnoreProperties(value = { "isFilterMatch" })
public class RemediationPlanDto 
{
	@JsonProperty("id")
	private Long id;
	
	@JsonProperty("name")
	private String name;
	
	@JsonProperty("description")
	private String description;
	
	// The JSON key isEmergencyPlan differs from the field name; this annotation, not the
	// isEmergencyPlan() getter, decides the key.
	@JsonProperty("isEmergencyPlan")
	private boolean emergencyPlan;
	
	// Likewise the JSON key is isCritical, not criticalPlan, so JSON clients and Java callers use
	// different names for this flag.
	@JsonProperty("isCritical")
	private boolean criticalPlan;	
	
	@JsonProperty("createdBy")
	private String createdBy;
	
	// Times here are Long wrappers, so null means unset, unlike the primitive flags and counts,
	// which default to false and 0.
	@JsonProperty("createdTime")
	private Long createdTime;
	
	@JsonProperty("modifiedBy")
	private String modifiedBy;
	
	@JsonProperty("modifiedTime")
	private Long modifiedTime;
	
	@JsonProperty("remediationCycle")
	private RemediationCycleDto remediationCycle;
	
	// kanbanStatus and rpStatus share the RemediationPlanStatus type but are set separately;
	// nothing in this class keeps them equal or related.
	@JsonProperty("kanbanStatus")
	private RemediationPlanStatus kanbanStatus;
	
	@JsonProperty("rpStatus")
	private RemediationPlanStatus rpStatus;
	
	@JsonProperty("creationType")
	private RemediationPlanType creationType;
	
	// The counts are plain ints, so a value missing from JSON leaves 0, which cannot be told apart
	// from a real zero.
	@JsonProperty("applicableUpdatesCnt")
	private int applicableUpdatesCnt;
	
	@JsonProperty("applicableComputersCnt")
	private int applicableComputersCnt;
	
	@JsonProperty("errMsg")
	private String errMsg;
	
	@JsonProperty("devicesCompliance")
	private DevicesComplianceDto devicesCompliance;
	
	@JsonProperty("patchingStatus")
	private PatchingStatusDto patchingStatus;
	
	// Fields without @JsonProperty take their JSON names from their accessors, so archived is read
	// through isArchived() and written through setArchived().
	private boolean archived;
	// A java.util.Date, while the other times in this class are Long; how it appears in JSON
	// depends on the mapper's date settings.
	private Date activationTime;
	
	@JsonProperty("cancelledBy")
	private RemediationPlanCancelledBy cancelledBy;
	
	@JsonProperty("autoRPRuleName")
	private String autoRPRuleName;
	
	// The SLA window is two independent nullable values; nothing here orders start before end or
	// requires both to be present.
	@JsonProperty("slaStartDate")
	private Long slaStartDate;
	
	@JsonProperty("slaEndDate")
	private Long slaEndDate;
	
	// Bean naming does not treat canManage() as a getter, so this field annotation is what puts
	// the flag into JSON under the key canManage.
	@JsonProperty("canManage")
	private boolean canManage;
	
	// Notification settings come as send flags, fromSetup flags and free-form recipient strings,
	// stored exactly as given with no parsing or address checks here.
	@JsonProperty("sendNotifications")
	private boolean sendNotifications;
	
	@JsonProperty("additionalNotifications")
	private String additionalNotifications;
	
	@JsonProperty("completionNotificationsFromSetup")
	private boolean completionNotificationsFromSetup;
	
	@JsonProperty("sendActivationNotifications")
	private boolean sendActivationNotifications;	
	
	@JsonProperty("activationNotificationsRecipients")
	private String activationNotificationsRecipients;

	@JsonProperty("activationNotificationFromSetup")
	private boolean activationNotificationFromSetup;
	
	@JsonProperty("sendCancellationNotification")
	private boolean sendCancellationNotification;
	
	@JsonProperty("cancellationNotificationFromSetup")
	private boolean cancellationNotificationFromSetup;
	
	@JsonProperty("cancellationNotificationEmails")
	private String cancellationNotificationEmails;
	
	@JsonProperty("sequenceId")
	private Long sequenceId;
	
    // Order and size are nullable Integers; nothing checks that the order falls within the size or
    // that both are set together.
    @JsonProperty("sequenceOrder")
    private Integer sequenceOrder;
    
    @JsonProperty("sequenceSize")
    private Integer sequenceSize;
    
	@JsonProperty("sequenceName")
	private String sequenceName;
	// A plain String, unlike the RemediationPlanStatus enum used for the plan's own two statuses,
	// so any text is accepted.
	@JsonProperty("sequenceStatus")
	private String sequenceStatus;
	private String itsmTemplate;
	// The boolean fields below have no annotation, and their JSON names come from accessors, such
	// as hasApprovedPatches through isHasApprovedPatches().
	private boolean sparseHidden;
	private boolean hasUnapprovedPatches;
	private boolean hasApprovedPatches;
	// Stored with no clamping, so a value outside 0 to 100, negative or NaN passes through
	// unchanged.
	private float completedPercent;
	
	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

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

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public RemediationCycleDto getRemediationCycle() {
		return remediationCycle;
	}

	public void setRemediationCycle(RemediationCycleDto remediationCycle) {
		this.remediationCycle = remediationCycle;
	}

	public RemediationPlanType getCreationType() {
		return creationType;
	}

	public void setCreationType(RemediationPlanType creationType) {
		this.creationType = creationType;
	}

	public int getApplicableUpdatesCnt() {
		return applicableUpdatesCnt;
	}

	public void setApplicableUpdatesCnt(int applicableUpdatesCnt) {
		this.applicableUpdatesCnt = applicableUpdatesCnt;
	}

	public int getApplicableComputersCnt() {
		return applicableComputersCnt;
	}

	public void setApplicableComputersCnt(int applicableComputersCnt) {
		this.applicableComputersCnt = applicableComputersCnt;
	}

	public RemediationPlanStatus getRpStatus() {
		return rpStatus;
	}

	public void setRpStatus(RemediationPlanStatus rpStatus) {
		this.rpStatus = rpStatus;
	}

	public RemediationPlanStatus getKanbanStatus() {
		return kanbanStatus;
	}

	public void setKanbanStatus(RemediationPlanStatus kanbanStatus) {
		this.kanbanStatus = kanbanStatus;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DevicesComplianceDto getDevicesCompliance() {
		return devicesCompliance;
	}

	public void setDevicesCompliance(DevicesComplianceDto devicesCompliance) {
		this.devicesCompliance = devicesCompliance;
	}

	public PatchingStatusDto getPatchingStatus() {
		return patchingStatus;
	}

	public void setPatchingStatus(PatchingStatusDto patchingStatus) {
		this.patchingStatus = patchingStatus;
	}

	public boolean isEmergencyPlan() {
		return emergencyPlan;
	}

	public void setEmergencyPlan(boolean emergencyPlan) {
		this.emergencyPlan = emergencyPlan;
	}

	// The p_ prefix keeps the parameter from shadowing the field, so the assignment needs no this
	// qualifier.
	public void setArchived(boolean p_archived)
	{
		archived = p_archived;
	}
	
	public boolean isArchived()
	{
		return archived;
	}

	public void setActivationTime(Date activationTime) {
		this.activationTime = activationTime;
	}
	
	public Date getActivationTime() {
		return activationTime;
	}
	
    public RemediationPlanCancelledBy getCancelledBy() {
    	return cancelledBy;
    }
                                      
    public void setCancelledBy(RemediationPlanCancelledBy cancelledBy) {
    	this.cancelledBy = cancelledBy;
    }

	public boolean isCriticalPlan() {
		return criticalPlan;
	}

	public void setCriticalPlan(boolean criticalPlan) {
		this.criticalPlan = criticalPlan;
	}

	public String getAutoRPRuleName() {
		return autoRPRuleName;
	}
	
	// From here several setters return this so calls chain, as in new
	// RemediationPlanDto().setSlaStartDate(s).setSlaEndDate(e); a chain ends at any of the void
	// setters.
	public RemediationPlanDto setAutoRPRuleName(String autoRPRuleName) {
		this.autoRPRuleName = autoRPRuleName;
		return this;
	}
	
	public RemediationPlanDto setSparseHidden(boolean sparseHidden) {
		this.sparseHidden = sparseHidden;
		return this;
	}
	
	public boolean isSparseHidden() {
		return sparseHidden;
	}
	
	public boolean isHasUnapprovedPatches() {
		return hasUnapprovedPatches;
	}
	
	public RemediationPlanDto setHasUnapprovedPatches(boolean hasUnapprovedPatches) {
		this.hasUnapprovedPatches = hasUnapprovedPatches;
		return this;
	}
	
	public boolean isHasApprovedPatches() {
		return hasApprovedPatches;
	}
	
	public RemediationPlanDto setHasApprovedPatches(boolean hasApprovedPatches) {
		this.hasApprovedPatches = hasApprovedPatches;
		return this;
	}
	
	public Long getSlaEndDate() {
		return slaEndDate;
	}

	public RemediationPlanDto setSlaEndDate(Long slaEndDate) {
		this.slaEndDate = slaEndDate;
		return this;
	}

	public Long getSlaStartDate() {
		return slaStartDate;
	}

	public RemediationPlanDto setSlaStartDate(Long slaStartDate) {
		this.slaStartDate = slaStartDate;
		return this;
	}

	// Returning this lets progress be set in the same chain as the SLA dates and visibility flags.
	public RemediationPlanDto setCompletedPercent(float completedPercent) {
		this.completedPercent = completedPercent;
		return this;
	}

	public float getCompletedPercent() 
	{
		return completedPercent;
	}

	public RemediationPlanDto setCanManage(boolean canManage) {
		this.canManage = canManage;
		return this;
	}

	// Named as a plain verb rather than isCanManage, so callers read the flag only through this
	// method, while JSON goes through the field annotation.
	public boolean canManage() {
		return canManage;
	}

	public String getAdditionalNotifications() {
		return additionalNotifications;
	}

	// The parameter named notification is stored as the additionalNotifications string without
	// change, so an empty string stays distinct from null.
	public void setAdditionalNotifications(String notification) {
		this.additionalNotifications = notification;
	}
	
	public boolean isSendNotifications() {
		return sendNotifications;
	}

	public void setSendNotifications(boolean sendNotifications) {
		this.sendNotifications = sendNotifications;
	}

	public String getItsmTemplate() {
		return itsmTemplate;
	}

	public void setItsmTemplate(String itsmTemplate) {
		this.itsmTemplate = itsmTemplate;
	}

	public Long getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(Long sequenceId) {
		this.sequenceId = sequenceId;
	}

	public Integer getSequenceOrder() {
		return sequenceOrder;
	}

	public void setSequenceOrder(Integer sequenceOrder) {
		this.sequenceOrder = sequenceOrder;
	}

	public Integer getSequenceSize() {
		return sequenceSize;
	}


	public void setSequenceSize(Integer sequenceSize) {
		this.sequenceSize = sequenceSize;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}
	// Activation notifications use a send flag, a fromSetup flag and a recipients string, each set
	// independently of the others.
	public boolean isSendActivationNotifications() {
		return sendActivationNotifications;
	}

	public void setSendActivationNotifications(boolean sendActivationNotifications) {
		this.sendActivationNotifications = sendActivationNotifications;
	}

	public String getActivationNotificationsRecipients() {
		return activationNotificationsRecipients;
	}

	public void setActivationNotificationsRecipients(String activationNotificationsRecipients) {
		this.activationNotificationsRecipients = activationNotificationsRecipients;
	}
	
	public boolean isCompletionNotificationsFromSetup() {
		return completionNotificationsFromSetup;
	}

	public void setCompletionNotificationsFromSetup(boolean completionNotificationsFromSetup) {
		this.completionNotificationsFromSetup = completionNotificationsFromSetup;
	}
	
    public boolean isActivationNotificationFromSetup() {
        return activationNotificationFromSetup;
    }

    public void setActivationNotificationFromSetup(boolean activationNotificationFromSetup) {
        this.activationNotificationFromSetup = activationNotificationFromSetup;
    }
	
	// Cancellation notifications follow the same pattern, using a send flag, a fromSetup flag and
	// an emails string.
	public boolean isSendCancellationNotification() {
		return sendCancellationNotification;
	}

	public void setSendCancellationNotification(boolean sendCancellationNotification) {
		this.sendCancellationNotification = sendCancellationNotification;
	}
	
    public boolean isCancellationNotificationFromSetup() {
        return cancellationNotificationFromSetup;
    }

    public void setCancellationNotificationFromSetup(boolean cancellationNotificationFromSetup) {
        this.cancellationNotificationFromSetup = cancellationNotificationFromSetup;
    }
	
	public String getCancellationNotificationEmails() {
		return cancellationNotificationEmails;
	}

	public void setCancellationNotificationEmails(String cancellationNotificationEmails) {
		this.cancellationNotificationEmails = cancellationNotificationEmails;
	}
	// Returns null until a status is set, because the field has no default.
	public String getSequenceStatus() {
		return sequenceStatus;
	}

	public void setSequenceStatus(String sequenceStatus) {
		this.sequenceStatus = sequenceStatus;
	}
}
