/*
 * Persists one step of a RemediationCycle in PG_CYCLE_STEP. A step holds an action, a position
 * number, and many-to-one links to a computer group, a workflow, the owning cycle and a
 * maintenance window. Each setter returns the same instance, so a step can be built in one chained
 * expression. The id comes from PG_CYCLE_STEP_SEQ when the step is persisted.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_CYCLE_STEP")
@SequenceGenerator(name = "PG_CYCLE_STEP_SEQ", allocationSize = 500)
public class CycleStep extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_CYCLE_STEP_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Stored as the constant's name, so reordering CycleStepAction constants leaves existing rows
     * readable, while renaming one does not.
     */
    @Column(name = "ACTION")
    @Enumerated(EnumType.STRING)
    private CycleStepAction action;

    /**
     * Kept as an Integer, so it may be null; this class does not check that numbers are unique
     * within a cycle.
     */
    @Column(name = "ORDER_NUMBER")
    private Integer orderNumber;

    @ManyToOne
    @JoinColumn(name = "COMPUTER_GROUP_ID")
    private ComputerGroup group;

    @ManyToOne
    @JoinColumn(name = "WORKFLOW_ID")
    private WorkFlow workFlow;

    /**
     * Package-private, unlike the other fields, so classes in this package can read or set it
     * without the accessors.
     */
    @ManyToOne
    @JoinColumn(name = "CYCLE_ID")
    RemediationCycle cycle;

    @ManyToOne
    @JoinColumn(name = "MAINTENANCE_WINDOW_ID")
    private MaintenanceWindow maintenanceWindow;

    public Long getId() {
        return id;
    }

    public CycleStepAction getAction() {
        return action;
    }

    /**
     * Returns this rather than void, the pattern every setter in this class follows.
     */
    public CycleStep setAction(CycleStepAction action) {
        this.action = action;
        return this;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public CycleStep setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
        return this;
    }

    public RemediationCycle getCycle() {
        return cycle;
    }

    public CycleStep setCycle(RemediationCycle cycle) {
        this.cycle = cycle;
        return this;
    }

    public ComputerGroup getGroup() {
        return group;
    }

    public CycleStep setGroup(ComputerGroup group) {
        this.group = group;
        return this;
    }

    public WorkFlow getWorkFlow() {
        return workFlow;
    }

    public CycleStep setWorkFlow(WorkFlow workFlow) {
        this.workFlow = workFlow;
        return this;
    }

    public MaintenanceWindow getMaintenanceWindow() {
        return maintenanceWindow;
    }

    public CycleStep setMaintenanceWindow(MaintenanceWindow maintenanceWindow) {
        this.maintenanceWindow = maintenanceWindow;
        return this;
    }
}
