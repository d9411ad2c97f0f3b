/*
 * Records one execution of a remediation plan: which plan and plan snapshot ran, the agent task
 * item or automation activity involved, the scheduler behind it, the computer groups targeted and
 * the task type. It holds no logic beyond fluent setters that return this, so callers build it by
 * chaining. The plan, snapshot and groups load together with the context, while the scheduler
 * loads on first access.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "RP_EXECUTION_CONTEXT")
@SequenceGenerator(name = "RP_EXECUTION_CONTEXT_SEQ", allocationSize = 500)
public class RemediationPlanExecutionContext extends BaseEntity {
    @Id
    @GeneratedValue(generator = "RP_EXECUTION_CONTEXT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * No fetch type is given, so the JPA default for one-to-one applies and the task item loads
     * eagerly with the context.
     */
    @OneToOne
    @JoinColumn(name = "AGENT_TASK_ITEM_ID")
    private AgentTaskItem agentTaskItem;

    @OneToOne
    @JoinColumn(name = "AUTOMATION_ACTIVITY_ID")
    private AutomationTaskActivity automationTaskActivity;

    /**
     * Many contexts may point to the same plan, and the plan loads together with each of them.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "REMEDIATION_PLAN_ID")
    private RemediationPlan remediationPlan;

    /**
     * Lazy, unlike the other relations, so reading it needs an open persistence context or a value
     * that is already loaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_SCHEDULER_ID")
    private AutomationTaskScheduler taskScheduler;

    /**
     * Links are kept in the join table RP_EXEC_CTX_TO_GROUP, one row per context and group pair.
     * The Set holds each group once, and all groups load with the context.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "RP_EXEC_CTX_TO_GROUP",
            joinColumns = @JoinColumn(name = "EXEC_CTX_ID"),
            inverseJoinColumns = @JoinColumn(name = "GROUP_ID"))
    private Set<ComputerGroup> computerGroups;

    /**
     * Stored by constant name in the EXECUTION_TYPE column, whose name differs from the field
     * name.
     */
    @Column(name = "EXECUTION_TYPE")
    @Enumerated(EnumType.STRING)
    private PgTaskType taskType;

    /**
     * Ties the execution to a saved snapshot of the plan; several contexts may share one snapshot.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "REMEDIATION_PLAN_SNAPSHOT_ID")
    private RemediationPlanSnapshot remediationPlanSnapshot;

    public Long getId() {
        return id;
    }

    public RemediationPlanExecutionContext setId(Long id) {
        this.id = id;
        return this;
    }

    public AgentTaskItem getAgentTaskItem() {
        return agentTaskItem;
    }

    public RemediationPlanExecutionContext setAgentTaskItem(AgentTaskItem agentTaskItem) {
        this.agentTaskItem = agentTaskItem;
        return this;
    }

    public AutomationTaskActivity getAutomationTaskActivity() {
        return automationTaskActivity;
    }

    public RemediationPlanExecutionContext setAutomationTaskActivity(AutomationTaskActivity automationTaskActivity) {
        this.automationTaskActivity = automationTaskActivity;
        return this;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public RemediationPlanExecutionContext setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public PgTaskType getTaskType() {
        return taskType;
    }

    public RemediationPlanExecutionContext setTaskType(PgTaskType taskType) {
        this.taskType = taskType;
        return this;
    }

    public Set<ComputerGroup> getComputerGroups() {
        return computerGroups;
    }

    public RemediationPlanExecutionContext setComputerGroups(Set<ComputerGroup> computerGroups) {
        this.computerGroups = computerGroups;
        return this;
    }

    public RemediationPlanSnapshot getRemediationPlanSnapshot() {
        return remediationPlanSnapshot;
    }

    public RemediationPlanExecutionContext setRemediationPlanSnapshot(RemediationPlanSnapshot remediationPlanSnapshot) {
        this.remediationPlanSnapshot = remediationPlanSnapshot;
        return this;
    }

    public AutomationTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public RemediationPlanExecutionContext setTaskScheduler(AutomationTaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
        return this;
    }
}
