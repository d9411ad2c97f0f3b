/*
 * Run record for a remediation plan, with at most one row per plan. It holds start and end
 * timestamps, the overall result and an optional WSUS sync state that it owns.
 * WorkFlowExecutionState rows point back here through RP_EXECUTION_ID. Unlike ExecutionState, it
 * is a standalone entity with plain void setters.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.DefaultUpperRecordsLimit;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.Date;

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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_RP_EXECUTION_STATE")
@SequenceGenerator(name = "PG_RP_EXECUTION_STATE_SEQ", allocationSize = 500)
@DefaultUpperRecordsLimit(50_000)
public class RemediationPlanExecutionState extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_RP_EXECUTION_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * The plan is required and unique. A row without a plan is rejected, and inserting a second
     * row for the same plan fails the unique constraint.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REMEDIATION_PLAN_ID", nullable = false, unique = true)
    private RemediationPlan remediationPlan;

    /**
     * TIMESTAMP keeps the time of day here, unlike the date-only columns of ExecutionState.
     */
    @Column(name = "START_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    @Column(name = "END_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endTime;

    /**
     * This entity owns the sync state. Every operation cascades to it, and replacing or clearing
     * the reference deletes the old sync state through orphanRemoval.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "WSUS_SYNC_STATE_ID", unique = true)
    private WsusSyncState wsusSyncState;

    /**
     * Null until set. The value is stored by constant name, so renaming a ResultStatus value
     * breaks old rows.
     */
    @Column(name = "RESULT_STATUS")
    @Enumerated(EnumType.STRING)
    private ResultStatus resultStatus;

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public void setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getId() {
        return id;
    }

    public WsusSyncState getWsusSyncState() {
        return wsusSyncState;
    }

    public void setWsusSyncState(WsusSyncState wsusSyncState) {
        this.wsusSyncState = wsusSyncState;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }
}
