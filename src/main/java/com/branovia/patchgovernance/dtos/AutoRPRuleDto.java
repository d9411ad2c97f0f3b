/*
 * Holds the settings of an automatic rule: creator and last modifier, a patch filter, a schedule
 * entry, workflow and plan links, a maintenance window, SLA days, an ITSM template and several
 * notification switches with recipient strings. Most setters return this so calls can be chained,
 * but the setters for completion-from-setup, activation-from-setup and all cancellation settings
 * return void. The boxed flags enabled, createNow and autoActivate are turned from null into FALSE
 * both when set and when read. Emergency takes a Boolean but is stored as a primitive that is true
 * only for Boolean.TRUE.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.core.users.dtos.SimpleUserDto;
import com.branovia.management.schedulers.dtos.ScheduleEntryDto;

import java.util.List;

public class AutoRPRuleDto {

    private Long id;

    private String name;

    private SimpleUserDto createdBy;

    private SimpleUserDto modifiedBy;

    private PatchFilterDto patchFilter;

    /**
     * Boxed so callers may pass null, but getEnabled never returns null. If the setter is never
     * called the field itself stays null and only the getter masks it; createNow and autoActivate
     * follow the same pattern.
     */
    private Boolean enabled;

    private ScheduleEntryDto scheduleEntry;

    private Boolean createNow;

    private Boolean autoActivate;

    /**
     * Stored and returned as given, with no copy, so a caller changing the list changes this
     * rule's list.
     */
    private List<Long> workflowIds;
    private Long planId;
    private String planName;

    /**
     * Plain boolean that defaults to false, and its setter takes a primitive, so there is no null
     * case here.
     */
    private boolean canManage;

    private boolean emergency;

    private Long maintenanceWindowId;
    /**
     * Null when unset, and the value is not range-checked here.
     */
    private Integer slaEndPeriodDays;

    private String itsmTemplate;

    /**
     * Notification settings come as primitive switches that default to false plus free-text
     * recipient strings. The strings are not split or validated in this class.
     */
    private boolean sendNotifications;
    private String additionalNotifications;

    private boolean completionNotificationsFromSetup;

    private String activationNotificationsRecipients;
    private boolean sendActivationNotifications;
    private boolean activationNotificationFromSetup;

    private boolean sendCancellationNotification;
    private boolean cancellationNotificationFromSetup;
    private String cancellationNotificationEmails;


    public Long getId() {
        return id;
    }

    public AutoRPRuleDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public AutoRPRuleDto setName(String name) {
        this.name = name;
        return this;
    }

    public SimpleUserDto getCreatedBy() {
        return createdBy;
    }

    public AutoRPRuleDto setCreatedBy(SimpleUserDto createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public SimpleUserDto getModifiedBy() {
        return modifiedBy;
    }

    public AutoRPRuleDto setModifiedBy(SimpleUserDto modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public PatchFilterDto getPatchFilter() {
        return patchFilter;
    }

    public AutoRPRuleDto setPatchFilter(PatchFilterDto patchFilter) {
        this.patchFilter = patchFilter;
        return this;
    }

    public Boolean getEnabled() {
        // Returns FALSE for a never-set field, e.g. on a freshly constructed DTO, so callers can
        // unbox the result without a null check.
        return enabled == null ? Boolean.FALSE : enabled;
                }

    public AutoRPRuleDto setEnabled(Boolean enabled) {
        // Normalizes at write time as well, so after any call to this setter the field holds a
        // non-null value.
        this.enabled = enabled == null ? Boolean.FALSE : enabled;
        return this;
    }

    public ScheduleEntryDto getScheduleEntry() {
        return scheduleEntry;
    }

    public AutoRPRuleDto setScheduleEntry(ScheduleEntryDto scheduleEntry) {
        this.scheduleEntry = scheduleEntry;
        return this;
    }

    public Boolean getCreateNow() {
        // Same null-to-FALSE rule as getEnabled.
        return createNow == null ? Boolean.FALSE : createNow;
    }

    public AutoRPRuleDto setCreateNow(Boolean createNow) {
        this.createNow = createNow == null ? Boolean.FALSE : createNow;
        return this;
    }

    public Boolean getAutoActivate() {
        // Same null-to-FALSE rule as getEnabled.
        return autoActivate == null ? Boolean.FALSE : autoActivate;
    }

    public AutoRPRuleDto setAutoActivate(Boolean autoActivate) {
        this.autoActivate = autoActivate == null ? Boolean.FALSE : autoActivate;
        return this;
    }

    public List<Long> getWorkflowIds() {
        return workflowIds;
    }

    public AutoRPRuleDto setWorkflowIds(List<Long> workflowIds) {
        this.workflowIds = workflowIds;
        return this;
    }

    public Long getPlanId() {
        return planId;
    }

    public AutoRPRuleDto setPlanId(Long planId) {
        this.planId = planId;
        return this;
    }

    public String getPlanName() {
        return planName;
    }

    public AutoRPRuleDto setPlanName(String planName) {
        this.planName = planName;
        return this;
    }

    public AutoRPRuleDto setCanManage(boolean canManage) {
        this.canManage = canManage;
        return this;
    }

    public boolean isCanManage() {
        return canManage;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public AutoRPRuleDto setEmergency(Boolean emergency) {
        // Boolean.TRUE.equals maps both null and FALSE to false. The stored primitive lets
        // isEmergency return a plain boolean.
        this.emergency = Boolean.TRUE.equals(emergency);
        return this;
    }

    public Long getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    public AutoRPRuleDto setMaintenanceWindowId(Long maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
        return this;
    }

    public String getItsmTemplate() {
        return itsmTemplate;
    }

    public AutoRPRuleDto setItsmTemplate(String itsmTemplate) {
        this.itsmTemplate = itsmTemplate;
        return this;
    }

    public String getAdditionalNotifications() {
        return additionalNotifications;
    }

    public AutoRPRuleDto setAdditionalNotifications(String additionalNotifications) {
        this.additionalNotifications = additionalNotifications;
        return this;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public AutoRPRuleDto setSendNotifications(boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
        return this;
    }

    public String getActivationNotificationsRecipients() {
        return activationNotificationsRecipients;
    }

    public AutoRPRuleDto setActivationNotificationsRecipients(String activationNotificationsRecipients) {
        this.activationNotificationsRecipients = activationNotificationsRecipients;
        return this;
    }

    /**
     * Reads a primitive, so it is false until set.
     */
    public boolean getSendActivationNotifications() {
        return sendActivationNotifications;
    }

    public AutoRPRuleDto setSendActivationNotifications(boolean sendActivationNotifications) {
        this.sendActivationNotifications = sendActivationNotifications;
        return this;
    }

    public boolean getCompletionNotificationsFromSetup() {
        return completionNotificationsFromSetup;
    }

    /**
     * Returns void, so it cannot sit in the middle of a fluent setter chain.
     */
    public void setCompletionNotificationsFromSetup(boolean completionNotificationsFromSetup) {
        this.completionNotificationsFromSetup = completionNotificationsFromSetup;
    }

    public boolean getActivationNotificationFromSetup() {
        return activationNotificationFromSetup;
    }

    public void setActivationNotificationFromSetup(boolean activationNotificationFromSetup) {
        this.activationNotificationFromSetup = activationNotificationFromSetup;
    }

    public boolean getSendCancellationNotification() {
        return sendCancellationNotification;
    }

    public void setSendCancellationNotification(boolean sendCancellationNotification) {
        this.sendCancellationNotification = sendCancellationNotification;
    }

    public boolean getCancellationNotificationFromSetup() {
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

    public Integer getSlaEndPeriodDays() {
        return slaEndPeriodDays;
    }

    /**
     * Accepts null and negative values alike, since no check is made.
     */
    public AutoRPRuleDto setSlaEndPeriodDays(Integer slaEndPeriodDays) {
        this.slaEndPeriodDays = slaEndPeriodDays;
        return this;
    }
}
