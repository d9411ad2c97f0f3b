/*
 * Records one workflow run on one computer within a remediation plan run. It holds the workflow,
 * the computer, the phase, the start and end timestamps, and the result. Each row belongs to a
 * RemediationPlanExecutionState through RP_EXECUTION_ID and may carry an Activity. Every
 * association loads lazily, so reading workFlow, computer, activity or the plan run needs an open
 * persistence context. The setters return this for chaining.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.Activity;
import com.branovia.model.BaseEntity;
import com.branovia.model.DefaultUpperRecordsLimit;
import com.branovia.patchgovernance.entities.PgComputer;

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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_WORKFLOW_EXECUTION_STATE")
@DefaultUpperRecordsLimit(200_000)
@SequenceGenerator(name = "PG_WORKFLOW_EXECUTION_STATE_SEQ", allocationSize = 500)
public class WorkFlowExecutionState extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_WORKFLOW_EXECUTION_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This is the only optional association. Its join column is nullable, so a row may have no
     * activity.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTIVITY_ID")
    private Activity activity;

    /**
     * The workflow, the computer and the plan run are all declared not null, so the database
     * rejects a row that lacks any of them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "WORKFLOW_ID", nullable = false)
    private WorkFlow workFlow;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPUTER_ID", nullable = false)
    private PgComputer computer;

    /**
     * Callers set the timestamps, and nothing here checks that the end time follows the start
     * time.
     */
    @Column(name = "START_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    @Column(name = "END_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endTime;

    /**
     * The phase this row covers, stored by name. No unique rule stops several rows from sharing
     * the same workflow, computer and phase.
     */
    @Column(name = "EXECUTION_TYPE")
    @Enumerated(EnumType.STRING)
    private WorkFlowExecutionType executionType;

    @Column(name = "RESULT_STATUS")
    @Enumerated(EnumType.STRING)
    private ResultStatus resultStatus;

    /**
     * No cascade is set here, so the plan run must already be persisted, or be saved in the same
     * unit of work, before this row is flushed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RP_EXECUTION_ID", nullable = false)
    private RemediationPlanExecutionState remediationPlanExecutionState;

    public Activity getActivity() {
        return activity;
    }

    public WorkFlowExecutionState setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getId() {
        return this.id;
    }

    public WorkFlow getWorkFlow() {
        return workFlow;
    }

    public WorkFlowExecutionState setWorkFlow(WorkFlow workFlow) {
        this.workFlow = workFlow;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    public WorkFlowExecutionState setComputer(PgComputer computer) {
        this.computer = computer;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public WorkFlowExecutionState setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public WorkFlowExecutionState setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public WorkFlowExecutionType getExecutionType() {
        return executionType;
    }

    public WorkFlowExecutionState setExecutionType(WorkFlowExecutionType executionType) {
        this.executionType = executionType;
        return this;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public WorkFlowExecutionState setResultStatus(ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
        return this;
    }

    public RemediationPlanExecutionState getRemediationPlanExecutionState() {
        return remediationPlanExecutionState;
    }

    public WorkFlowExecutionState setRemediationPlanExecutionState(RemediationPlanExecutionState remediationPlanExecutionState) {
        this.remediationPlanExecutionState = remediationPlanExecutionState;
        return this;
    }
}
