/*
 * Builds, in one transaction, a group, a workflow, a computer in that group, a one-step APPLY
 * cycle, an in-progress plan and its execution state. It adds two PRE_PATCHING workflow executions
 * for the computer, one ended and one without an end time.
 * createPatchingWorkflowExecutionActivities must return false while the second still runs and true
 * once it has ended. The transaction is marked rollback-only, so none of these rows is kept.
 */
package com.branovia.patchgovernance.execution.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.ResultStatus;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType;

import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stages of a running remediation plan on its computers, run through the started server's
 * services against PostgreSQL.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class RemediationPlanExecutionServiceTest {

    @Autowired
    private RemediationPlanExecutionService executionService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * An eight-character suffix per test instance keeps the uids and names apart from rows written
     * by other runs.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void patchingWaitsUntilEveryPrePatchingTaskOnTheComputerHasEnded() {
        tx.executeWithoutResult(t -> {
            ComputerGroup g = new ComputerGroup().setName("ex-" + s).setUid("ex-" + s).setSource(ComputerGroupSource.INTERNAL);
            em.persist(g);
            WorkFlow wf = new WorkFlow();
            wf.setName("ex-wf-" + s);
            em.persist(wf);
            PgComputer c = new PgComputer().setUid("ex-c-" + s).setEndpointName("ex-c-" + s);
            em.persist(c);
            em.flush();
            c.addGroup(g);
            RemediationCycle cycle = new RemediationCycle();
            em.persist(cycle);
            CycleStep step = new CycleStep().setCycle(cycle).setGroup(g).setWorkFlow(wf).setAction(CycleStepAction.APPLY).setOrderNumber(1);
            em.persist(step);
            // The step is also added to the cycle's list in memory, because the service reads the
            // plan's cycle within the same persistence context; there the list is not reloaded
            // from the database and would otherwise stay empty.
            cycle.getSteps().add(step);
            RemediationPlan rp = new RemediationPlan().setName("ex-" + s).setRemediationCycle(cycle).setStatus(RemediationPlanStatus.IN_PROGRESS);
            em.persist(rp);
            RemediationPlanExecutionState state = new RemediationPlanExecutionState();
            state.setRemediationPlan(rp);
            state.setStartTime(new Date());
            em.persist(state);
            // two pre-patching tasks on the computer: the first has ended, the second still runs
            em.persist(new WorkFlowExecutionState().setWorkFlow(wf).setComputer(c).setExecutionType(WorkFlowExecutionType.PRE_PATCHING)
                    .setStartTime(new Date()).setEndTime(new Date()).setResultStatus(ResultStatus.OK).setRemediationPlanExecutionState(state));
            WorkFlowExecutionState running = new WorkFlowExecutionState().setWorkFlow(wf).setComputer(c)
                    .setExecutionType(WorkFlowExecutionType.PRE_PATCHING).setStartTime(new Date()).setRemediationPlanExecutionState(state);
            em.persist(running);
            // Flushing makes the rows visible to the service's queries inside this transaction.
            em.flush();

            try {
                // The second pre-patching execution has no end time yet, so patching must not
                // start.
                assertThat(executionService.createPatchingWorkflowExecutionActivities(rp)).isFalse();
                running.setEndTime(new Date()).setResultStatus(ResultStatus.OK);
                // The end time has to be flushed before the second call, or the service's query
                // would still see the execution as running.
                em.flush();
                assertThat(executionService.createPatchingWorkflowExecutionActivities(rp)).isTrue();
            } catch (Exception e) {
                // The lambda passed to executeWithoutResult cannot throw checked exceptions, so
                // they are wrapped.
                throw new IllegalStateException(e);
            } finally {
                // Marked in finally, so the transaction is rolled back whether the assertions pass
                // or fail.
                t.setRollbackOnly();
            }
        });
    }
}
