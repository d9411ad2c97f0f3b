/*
 * Persists a remediation plan row with its audit users and times, status, lifecycle timestamps,
 * SLA window, cycle, auto rule, notification settings and its links to sequence plans. Most
 * properties use plain fluent setters that return this for chaining. Only setStatus and
 * setRemediationCycle add side effects: the first calls RPChangeHandler before every assignment,
 * and the second records the old cycle through the inherited setChange when the value actually
 * changes. The plan owns and cascades its notification, while the sequence plan list is mapped
 * from the other side and is only read, filtered or cleared here.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.ChangeAwareEntity;
import com.branovia.patchgovernance.RPChangeHandler;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;

@Entity
@Table(name = "PG_REMEDIATION_PLAN")
@SequenceGenerator(name = "PG_REMEDIATION_PLAN_SEQ", allocationSize = 500)
public class RemediationPlan extends ChangeAwareEntity {

    /**
     * Key under which setRemediationCycle records the previous cycle through setChange; it matches
     * the field name.
     */
    public static final String PROPERTY_REMEDIATION_CYCLE = "remediationCycle";

    @Id
    @GeneratedValue(generator = "PG_REMEDIATION_PLAN_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Unique across plans when set, although the column itself accepts null.
     */
    @Column(name = "NAME", nullable = true, unique = true)
    private String name;

    @Column(name = "DESCRIPTION", nullable = true)
    private String description;

    @Column(name = "EMERGENCY_PLAN")
    private boolean emergencyPlan = false;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY_ID")
    private AppUser createdBy;

    @Column(name = "CREATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MODIFIED_BY_ID")
    private AppUser modifiedBy;

    @Column(name = "MODIFICATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationTime;

    /**
     * Stored by constant name, so renaming a RemediationPlanStatus constant would no longer match
     * the text in existing rows. Volatile makes a status written on one thread visible to readers
     * on other threads without locking.
     */
    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private volatile RemediationPlanStatus status;

    @Column(name = "CREATION_TYPE")
    @Enumerated(EnumType.STRING)
    private RemediationPlanType creationType;

    /**
     * Loaded together with the plan because of EAGER fetch; change it only through
     * setRemediationCycle so that the old value is recorded.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CYCLE_ID")
    private RemediationCycle remediationCycle;

    @Column(name = "ARCHIVED")
    private boolean archived = false;

    @Column(name = "APPROVAL_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approvalTime;

    @Column(name = "ACTIVATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date activationTime;

    @Column(name = "CANCELLED_BY")
    @Enumerated(EnumType.STRING)
    private RemediationPlanCancelledBy cancelledBy;

    /**
     * Many plans may point to the same rule; toString prints only its name.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AUTO_RP_RULE_ID")
    private AutoRPRule autoRPRule;

    @Column(name = "SLA_START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date slaStartDate;

    @Column(name = "SLA_END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date slaEndDate;

    @Column(name = "CANCELLATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date cancellationTime;

    /**
     * Held in the column ITSM_TEMPLATE_ID, whose name differs from the field name.
     */
    @Column(name = "ITSM_TEMPLATE_ID")
    private String itsmTemplateSysId;

    /**
     * The plan owns this row: saving or deleting the plan cascades to it. Because of
     * orphanRemoval, replacing it or setting it to null through setNotification deletes the old
     * row. It is lazy, so it loads on first access.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "REMEDIATION_PLAN_NOTIFICATION_ID")
    private RemediationPlanNotification notification;

    /**
     * Mapped by the remediationPlan property of SequenceRemediationPlan, so that side holds the
     * foreign key. orphanRemoval deletes entries taken out of this list when the change is
     * flushed.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "remediationPlan", orphanRemoval = true)
    private List<SequenceRemediationPlan> sequenceRemediationPlans;

    /**
     * Transient, so it lives only in memory on this object and is never written to the table.
     */
    @Transient
    private String errMsg;

    /**
     * Calls RPChangeHandler before assigning, so during that call this plan still reports the old
     * status while the argument carries the new one. Unlike setRemediationCycle, it runs on every
     * call, even when the status is unchanged.
     */
    public RemediationPlan setStatus(RemediationPlanStatus status) {
        RPChangeHandler.onRPStatusChange(this, status);
        this.status = status;
        return this;
    }

    /**
     * Records and assigns only when the new cycle differs by equals, and setChange receives the
     * old value. Setting cycle A, then B, then B again records A once and skips the last call;
     * null to null does nothing.
     */
    public RemediationPlan setRemediationCycle(RemediationCycle remediationCycle) {
        if (!Objects.equals(this.remediationCycle, remediationCycle)) {
            setChange(PROPERTY_REMEDIATION_CYCLE, this.remediationCycle);
            this.remediationCycle = remediationCycle;
        }
        return this;
    }

    /**
     * Returns the first entry, in list order, whose sequence plan is not CANCELLED. It returns
     * null when the list is null, empty or holds only cancelled entries. Reading the list may
     * trigger its lazy load.
     */
    public SequenceRemediationPlan getSequenceRemediationPlan() {
        if (sequenceRemediationPlans != null && !sequenceRemediationPlans.isEmpty()) {
            return sequenceRemediationPlans.stream()
                    .filter(sq -> sq.getSequencePlan().getStatus() != SequencePlanStatus.CANCELLED)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Empties the current list in place instead of replacing it, so orphanRemoval can delete the
     * removed entries on flush. A null or empty list is left as it is.
     */
    public void clearAllSequenceRemediationPlans() {
        if (CollectionUtils.isNotEmpty(sequenceRemediationPlans)) {
            sequenceRemediationPlans.clear();
        }
    }

    @Override
    public String toString() {
        // Does not itself touch the lazy notification or the sequence plan list, so printing a
        // plan does not load them. The auto rule is printed by name, or as an empty string when
        // there is none.
        return "RemediationPlan{" +
                "id=" + id +
                ", name=" + name +
                ", createdBy=" + createdBy +
                ", creationTime=" + creationTime +
                ", modifiedBy=" + modifiedBy +
                ", modificationTime=" + modificationTime +
                ", status=" + status +
                ", remediationCycle=" + remediationCycle +
                ", creationType=" + creationType +
                ", emergency=" + emergencyPlan +
                ", archived=" + archived +
                ", autoRPRule=" + (autoRPRule == null ? "" : autoRPRule.getName()) +
                '}';
    }

    // Getters and Setters

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEmergencyPlan() {
        return emergencyPlan;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public RemediationPlanStatus getStatus() {
        return status;
    }

    public RemediationPlanType getCreationType() {
        return creationType;
    }

    public RemediationCycle getRemediationCycle() {
        return remediationCycle;
    }

    public boolean isArchived() {
        return archived;
    }

    public Date getApprovalTime() {
        return approvalTime;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public RemediationPlanCancelledBy getCancelledBy() {
        return cancelledBy;
    }

    public AutoRPRule getAutoRPRule() {
        return autoRPRule;
    }

    public Date getSlaStartDate() {
        return slaStartDate;
    }

    public Date getSlaEndDate() {
        return slaEndDate;
    }

    public Date getCancellationTime() {
        return cancellationTime;
    }

    public String getItsmTemplateSysId() {
        return itsmTemplateSysId;
    }

    public RemediationPlanNotification getNotification() {
        return notification;
    }

    public List<SequenceRemediationPlan> getSequenceRemediationPlans() {
        return sequenceRemediationPlans;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public RemediationPlan setId(final Long id) {
        this.id = id;
        return this;
    }

    /**
     * Like the other plain setters, this assigns without calling RPChangeHandler or recording a
     * change; only setStatus and setRemediationCycle do either.
     */
    public RemediationPlan setName(final String name) {
        this.name = name;
        return this;
    }

    public RemediationPlan setDescription(final String description) {
        this.description = description;
        return this;
    }

    public RemediationPlan setEmergencyPlan(final boolean emergencyPlan) {
        this.emergencyPlan = emergencyPlan;
        return this;
    }

    public RemediationPlan setCreatedBy(final AppUser createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public RemediationPlan setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public RemediationPlan setModifiedBy(final AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public RemediationPlan setModificationTime(final Date modificationTime) {
        this.modificationTime = modificationTime;
        return this;
    }

    public RemediationPlan setCreationType(final RemediationPlanType creationType) {
        this.creationType = creationType;
        return this;
    }

    public RemediationPlan setArchived(final boolean archived) {
        this.archived = archived;
        return this;
    }

    public RemediationPlan setApprovalTime(final Date approvalTime) {
        this.approvalTime = approvalTime;
        return this;
    }

    public RemediationPlan setActivationTime(final Date activationTime) {
        this.activationTime = activationTime;
        return this;
    }

    public RemediationPlan setCancelledBy(final RemediationPlanCancelledBy cancelledBy) {
        this.cancelledBy = cancelledBy;
        return this;
    }

    public RemediationPlan setAutoRPRule(final AutoRPRule autoRPRule) {
        this.autoRPRule = autoRPRule;
        return this;
    }

    public RemediationPlan setSlaStartDate(final Date slaStartDate) {
        this.slaStartDate = slaStartDate;
        return this;
    }

    public RemediationPlan setSlaEndDate(final Date slaEndDate) {
        this.slaEndDate = slaEndDate;
        return this;
    }

    public RemediationPlan setCancellationTime(final Date cancellationTime) {
        this.cancellationTime = cancellationTime;
        return this;
    }

    public RemediationPlan setItsmTemplateSysId(final String itsmTemplateSysId) {
        this.itsmTemplateSysId = itsmTemplateSysId;
        return this;
    }

    public RemediationPlan setNotification(final RemediationPlanNotification notification) {
        this.notification = notification;
        return this;
    }

    /**
     * Replaces the list reference. To drop the current entries, use
     * clearAllSequenceRemediationPlans, which empties the existing list in place.
     */
    public RemediationPlan setSequenceRemediationPlans(final List<SequenceRemediationPlan> sequenceRemediationPlans) {
        this.sequenceRemediationPlans = sequenceRemediationPlans;
        return this;
    }

    public RemediationPlan setErrMsg(final String errMsg) {
        this.errMsg = errMsg;
        return this;
    }
}
