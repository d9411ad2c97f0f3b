/*
 * Execution-tree node for a workflow on one endpoint. It adds computer and workflow links in
 * PG_WORKFLOW_ON_ENDPOINT_STATE, which is joined to the base row, and reports WORKFLOW_ON_ENDPOINT
 * as both its discriminator value and its type.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.patchgovernance.entities.PgComputer;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "PG_WORKFLOW_ON_ENDPOINT_STATE")
@DiscriminatorValue("WORKFLOW_ON_ENDPOINT")
public class WorkFlowOnEndpointState extends ExecutionState {

    /**
     * Both links use the default eager ManyToOne fetch, and both are nullable.
     */
    @ManyToOne
    @JoinColumn(name = "COMPUTER_ID")
    private PgComputer computer;

    @ManyToOne
    @JoinColumn(name = "WORKFLOW_ID")
    private WorkFlow workFlow;

    public WorkFlowOnEndpointState setComputer(PgComputer comp) {
        this.computer = comp;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    /**
     * This must match the DiscriminatorValue so that code branching on getType agrees with the
     * stored EXECUTION_TYPE.
     */
    @Override
    public ExecutionType getType() {
        return ExecutionType.WORKFLOW_ON_ENDPOINT;
    }

    public WorkFlowOnEndpointState setWorkFlow(WorkFlow workFlow) {
        this.workFlow = workFlow;
        return this;
    }

    public WorkFlow getWorkFlow() {
        return workFlow;
    }
}
