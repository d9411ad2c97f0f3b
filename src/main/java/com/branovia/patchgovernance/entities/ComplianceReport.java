/*
 * Persists a per-remediation-plan compliance snapshot: the time of the last sync, a completion
 * percentage, compliant and non-compliant device counts, and patch action counts by outcome. The
 * plan is referenced only by its raw id. The counters are primitives, so a new report starts at
 * zero, and noActions checks the four action counters together.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_RP_COMPLIANCE_REPORT")
@SequenceGenerator(name = "PG_RP_COMPLIANCE_REPORT_SEQ", allocationSize = 1)
public class ComplianceReport extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_RP_COMPLIANCE_REPORT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * A plain id rather than a relation, so loading a report never loads the plan and the database
     * link is not checked by JPA.
     */
    @Column(name = "REMEDIATION_PLAN_ID")
    private Long remediationPlanId;

    @Column(name = "LAST_SYNC_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    @Column(name = "COMPLETED_PERCENT")
    private float completedPercents;

    @Column(name = "DEVICE_COMPLIANT_QTY")
    private int compliantQty;

    @Column(name = "DEVICE_NON_COMPLIANT_QTY")
    private int nonCompliantQty;

    /**
     * The field names say actions while the columns say patches; queries in JPQL use the field
     * names.
     */
    @Column(name = "PATCHES_APPLIED_QTY")
    private int appliedActions;

    @Column(name = "PATCHES_NOT_APPLIED_QTY")
    private int notAppliedActions;

    @Column(name = "PATCHES_IN_PROGRESS_QTY")
    private int inProgressActions;

    @Column(name = "PATCHES_FAILED_QTY")
    private int failedActions;

    /**
     * True only when applied, not-applied, in-progress and failed counts are all zero, as in a
     * freshly created report. The device counts and the percentage are not considered.
     */
    public boolean noActions() {
        return appliedActions == 0 && notAppliedActions == 0 && inProgressActions == 0 && failedActions == 0;
    }

    /**
     * There is no setter for id, so only the sequence generator assigns it.
     */
    public Long getId() {
        return id;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public ComplianceReport setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
        return this;
    }

    public float getCompletedPercents() {
        return completedPercents;
    }

    public ComplianceReport setCompletedPercents(float completedPercents) {
        this.completedPercents = completedPercents;
        return this;
    }

    public int getCompliantQty() {
        return compliantQty;
    }

    public ComplianceReport setCompliantQty(int compliantQty) {
        this.compliantQty = compliantQty;
        return this;
    }

    public int getNonCompliantQty() {
        return nonCompliantQty;
    }

    public ComplianceReport setNonCompliantQty(int nonCompliantQty) {
        this.nonCompliantQty = nonCompliantQty;
        return this;
    }

    public int getInProgressActions() {
        return inProgressActions;
    }

    public ComplianceReport setInProgressActions(int inProgressActions) {
        this.inProgressActions = inProgressActions;
        return this;
    }

    public int getAppliedActions() {
        return appliedActions;
    }

    public ComplianceReport setAppliedActions(int appliedActions) {
        this.appliedActions = appliedActions;
        return this;
    }

    public int getFailedActions() {
        return failedActions;
    }

    public ComplianceReport setFailedActions(int failedActions) {
        this.failedActions = failedActions;
        return this;
    }

    public int getNotAppliedActions() {
        return notAppliedActions;
    }

    public ComplianceReport setNotAppliedActions(int notAppliedActions) {
        this.notAppliedActions = notAppliedActions;
        return this;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public ComplianceReport setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }
}
