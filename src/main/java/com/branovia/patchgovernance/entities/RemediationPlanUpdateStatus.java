/*
 * Records, for one update patch inside one remediation plan, an approval status and five result
 * counters. Approval changes go through setApprovalStatus, which first hands the old value to the
 * inherited setChange and only then overwrites it. previousApprovalStatus is a separate column
 * that no setter here touches, so callers keep it up to date themselves. Both associations are
 * lazy, so they load only on access inside an open persistence context.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ChangeAwareEntity;

import java.util.Objects;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_UPDATE_RP_STATUS")
@SequenceGenerator(name = "PG_UPDATE_RP_STATUS_SEQ", allocationSize = 500)
public class RemediationPlanUpdateStatus extends ChangeAwareEntity {

    /**
     * Key passed to setChange when approvalStatus changes, so code reading recorded changes can
     * use this constant instead of a literal.
     */
    public static final String PROPERTY_APPROVAL_STATUS = "approvalStatus";

    /**
     * allocationSize 500 means ids are reserved in blocks of 500 and may skip values.
     */
    @Id
    @GeneratedValue(generator = "PG_UPDATE_RP_STATUS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Lazy many-to-one: many status rows can point to the same update patch, and the patch row is
     * fetched only when first read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "UPDATE_ID")
    private UpdatePatch updatePatch;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REMEDIATION_PLAN_ID")
    private RemediationPlan remediationPlan;

    @Column(name = "APPROVAL_STATUS")
    @Enumerated(EnumType.STRING)
    private ApprovalStatus approvalStatus;

    /**
     * Not written by setApprovalStatus; it changes only through its own setter.
     */
    @Column(name = "PREVIOUS_APPROVAL_STATUS")
    @Enumerated(EnumType.STRING)
    private ApprovalStatus previousApprovalStatus;

    /**
     * Counters start at 0 and their setters take any int, negatives included.
     */
    @Column(name = "INSTALLED_COUNT")
    private int installedCount = 0;

    @Column(name = "NOT_INSTALLED_COUNT")
    private int notInstalledCount = 0;

    @Column(name = "FAILED_COUNT")
    private int failedCount = 0;

    @Column(name = "IN_PROGRESS_COUNT")
    private int inProgressCount = 0;

    @Column(name = "IGNORED_NOT_INSTALLED_COUNT")
    private int ignoredNotInstalledCount = 0;

    public Long getId() {
        return id;
    }

    public UpdatePatch getUpdatePatch() {
        return updatePatch;
    }

    public RemediationPlanUpdateStatus setUpdatePatch(UpdatePatch updatePatch) {
        this.updatePatch = updatePatch;
        return this;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public RemediationPlanUpdateStatus setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public RemediationPlanUpdateStatus setApprovalStatus(ApprovalStatus approvalStatus) {
        // Objects.equals makes the check null-safe, so setting the current value again, null
        // included, records nothing. Example: going from null to a new status calls setChange with
        // the key and null. setChange must run before the assignment; swapping the two lines would
        // record the new value instead of the old one.
        if (!Objects.equals(this.approvalStatus, approvalStatus)) {
            setChange(PROPERTY_APPROVAL_STATUS, this.approvalStatus);
            this.approvalStatus = approvalStatus;
        }
        return this;
    }

    public ApprovalStatus getPreviousApprovalStatus() {
        return previousApprovalStatus;
    }

    public RemediationPlanUpdateStatus setPreviousApprovalStatus(ApprovalStatus previousApprovalStatus) {
        this.previousApprovalStatus = previousApprovalStatus;
        return this;
    }

    public int getInstalledCount() {
        return installedCount;
    }

    /**
     * Each counter setter overwrites the value and returns this; nothing here adds to the old
     * count or checks it against the other counters.
     */
    public RemediationPlanUpdateStatus setInstalledCount(int installedCount) {
        this.installedCount = installedCount;
        return this;
    }

    public int getNotInstalledCount() {
        return notInstalledCount;
    }

    public RemediationPlanUpdateStatus setNotInstalledCount(int notInstalledCount) {
        this.notInstalledCount = notInstalledCount;
        return this;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public RemediationPlanUpdateStatus setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        return this;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public RemediationPlanUpdateStatus setInProgressCount(int inProgressCount) {
        this.inProgressCount = inProgressCount;
        return this;
    }

    public int getIgnoredNotInstalledCount() {
        return ignoredNotInstalledCount;
    }

    public RemediationPlanUpdateStatus setIgnoredNotInstalledCount(int ignoredNotInstalledCount) {
        this.ignoredNotInstalledCount = ignoredNotInstalledCount;
        return this;
    }
}
