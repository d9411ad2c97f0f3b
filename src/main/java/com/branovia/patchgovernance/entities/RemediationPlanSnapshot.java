/*
 * Stores a point-in-time copy of a remediation plan's fields in its own table. createFrom copies
 * fifteen fields from a RemediationPlan and leaves id, snapshotBy and snapshotTime unset; callers
 * then fill the last two through the chaining setters before persisting. The source plan is kept
 * only as a plain id column, so the snapshot has no mapped association back to the plan.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Copy of a remediationPlan's fields, taken by {@link #createFrom(RemediationPlan)}.
 */
@Entity
@Table(name = "PG_REMEDIATION_PLAN_SNAPSHOT")
@SequenceGenerator(name = "PG_REMEDIATION_PLAN_SNAPSHOT_SEQ", allocationSize = 500)

public class RemediationPlanSnapshot extends BaseEntity {
    /**
     * Drawn from the named sequence with allocationSize 500, so the JPA provider reserves ids in
     * blocks of 500 and stored ids can show gaps. Stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(generator = "PG_REMEDIATION_PLAN_SNAPSHOT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Plain column rather than a relation: loading a snapshot never loads the plan, and this value
     * is whatever the plan's getId returned at copy time.
     */
    @Column(name = "RP_ID")
    private Long remediationPlanId;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private RemediationPlanStatus status;

    /**
     * The false default applies only to snapshots built by the constructor; createFrom overwrites
     * it with the plan's value.
     */
    @Column(name = "EMERGENCY_PLAN")
    private boolean emergencyPlan = false;

    /**
     * All three user relations are eager, so each snapshot load also fetches up to three AppUser
     * rows.
     */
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

    @Column(name = "CREATION_TYPE")
    @Enumerated(EnumType.STRING)
    private RemediationPlanType creationType;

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
     * SLA start and end are copied unchanged, with no check that start precedes end.
     */
    @Column(name = "SLA_START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date slaStartDate;

    @Column(name = "SLA_END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date slaEndDate;

    /**
     * Never filled by createFrom; it stays null unless setSnapshotBy is called.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SNAPSHOT_BY_ID")
    private AppUser snapshotBy;

    @Column(name = "SNAPSHOT_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date snapshotTime;


    public Long getId() {
        return id;
    }


    public AppUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    public RemediationPlanStatus getStatus() {
        return status;
    }

    /**
     * Setters that return this can be chained, but setCreatedBy, setCreationTime, setModifiedBy,
     * setModificationTime and setDescription return void, so a chain must stop before any of them.
     */
    public RemediationPlanSnapshot setStatus(RemediationPlanStatus status) {
        this.status = status;
        return this;
    }

    public RemediationPlanType getCreationType() {
        return creationType;
    }

    public RemediationPlanSnapshot setCreationType(RemediationPlanType creationType) {
        this.creationType = creationType;
        return this;
    }

    public String getName() {
        return name;
    }

    public RemediationPlanSnapshot setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEmergencyPlan() {
        return emergencyPlan;
    }

    public RemediationPlanSnapshot setEmergencyPlan(boolean emergencyPlan) {
        this.emergencyPlan = emergencyPlan;
        return this;
    }

    public Date getApprovalTime() {
        return approvalTime;
    }

    public RemediationPlanSnapshot setApprovalTime(Date approvalTime) {
        this.approvalTime = approvalTime;
        return this;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public RemediationPlanSnapshot setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
        return this;
    }

    public RemediationPlanCancelledBy getCancelledBy() {
        return cancelledBy;
    }

    public RemediationPlanSnapshot setCancelledBy(RemediationPlanCancelledBy cancelledBy) {
        this.cancelledBy = cancelledBy;
        return this;
    }

    public Date getSlaStartDate() {
        return slaStartDate;
    }

    public RemediationPlanSnapshot setSlaStartDate(Date slaStartDate) {
        this.slaStartDate = slaStartDate;
        return this;
    }

    public Date getSlaEndDate() {
        return slaEndDate;
    }

    public RemediationPlanSnapshot setSlaEndDate(Date slaEndDate) {
        this.slaEndDate = slaEndDate;
        return this;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public RemediationPlanSnapshot setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
        return this;
    }

    public AppUser getSnapshotBy() {
        return snapshotBy;
    }

    /**
     * Whatever user is passed is stored as snapshotBy, whatever the parameter is called.
     */
    public RemediationPlanSnapshot setSnapshotBy(AppUser deletedBy) {
        this.snapshotBy = deletedBy;
        return this;
    }


    public Date getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * The given date becomes snapshotTime; nothing here fills it in automatically.
     */
    public RemediationPlanSnapshot setSnapshotTime(Date deletionTime) {
        this.snapshotTime = deletionTime;
        return this;
    }

    @Override
    public String toString() {
        // Prints only id, rpId, name, the two audit users and times, status and creationType;
        // description, emergency flag, approval, activation, cancellation, SLA and snapshot fields
        // are omitted. Users appear through AppUser's own toString.
        return "RemediationPlan{" +
                "id=" + id +
                ", rpId=" + remediationPlanId +
                ", name=" + name +
                ", createdBy=" + createdBy +
                ", creationTime=" + creationTime +
                ", modifiedBy=" + modifiedBy +
                ", modificationTime=" + modificationTime +
                ", status=" + status +
                ", creationType=" + creationType +
                '}';
    }

    /**
     * A null plan fails at the first getter with a NullPointerException. Typical use:
     * createFrom(plan).setSnapshotBy(user).setSnapshotTime(now), then persist. Because fields are
     * assigned straight from the plan's getters, the snapshot holds whatever those getters return.
     */
    public static RemediationPlanSnapshot createFrom(RemediationPlan remediationPlan) {
        RemediationPlanSnapshot snapshot = new RemediationPlanSnapshot();
        snapshot.remediationPlanId = remediationPlan.getId();
        snapshot.name = remediationPlan.getName();
        snapshot.description = remediationPlan.getDescription();
        snapshot.status = remediationPlan.getStatus();
        snapshot.emergencyPlan = remediationPlan.isEmergencyPlan();
        snapshot.createdBy = remediationPlan.getCreatedBy();
        snapshot.creationTime = remediationPlan.getCreationTime();
        snapshot.modifiedBy = remediationPlan.getModifiedBy();
        snapshot.modificationTime = remediationPlan.getModificationTime();
        snapshot.creationType = remediationPlan.getCreationType();
        snapshot.approvalTime = remediationPlan.getApprovalTime();
        snapshot.activationTime = remediationPlan.getActivationTime();
        snapshot.cancelledBy = remediationPlan.getCancelledBy();
        snapshot.slaStartDate = remediationPlan.getSlaStartDate();
        snapshot.slaEndDate = remediationPlan.getSlaEndDate();
        return snapshot;
    }
}
