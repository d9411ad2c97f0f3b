/*
 * Jobs call the plan methods one step at a time with plans read earlier; each step re-attaches the
 * plan through attach and does nothing unless the plan's status allows it. The usual order is ITSM
 * approval, then syncWsusByApprovedRemediationPlanChanges (to IN_PROGRESS), then runStage for
 * pre-patching, patching and post-patching interleaved with closeFinishedActivities, and last
 * moveInProgressPlansToCompleted. Progress lives in one RemediationPlanExecutionState per plan and
 * in WorkFlowExecutionState rows per task, computer, workflow and stage. Cancellation either ends
 * the plan at once or parks it in PENDING_CANCEL until processPendingCancel closes its open rows.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.entities.ComputerGroupUpdateStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.ResultStatus;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType;
import com.branovia.patchgovernance.execution.entities.WsusSyncState;
import com.branovia.patchgovernance.services.PgExternalTicketService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Drives a remediation plan through its execution: ITSM approval, the group approvals that WSUS
 * takes, then per computer of each matrix step the workflow's pre-patching tasks, its patching
 * action and its post-patching tasks (each an automation activity tracked by a
 * WorkFlowExecutionState), until the plan completes or is cancelled.
 */
@Service
@Transactional
public class RemediationPlanExecutionServiceImpl implements RemediationPlanExecutionService {

    private static final Logger log = LoggerFactory.getLogger(RemediationPlanExecutionServiceImpl.class);

    /**
     * Item statuses counted as finished: resultOf waits until every item of an activity has one of
     * them, and processActivitiesOfCancelledPlan leaves items in them untouched.
     */
    static final Set<AgentTaskItemStatus> FINISHED_ITEM = EnumSet.of(
            AgentTaskItemStatus.DONE, AgentTaskItemStatus.FAILED, AgentTaskItemStatus.CANCELLED);

    /**
     * Statuses that cancelRemediationPlan cancels without force; any other non-final status needs
     * force.
     */
    private static final Set<RemediationPlanStatus> NOT_APPROVED_YET = EnumSet.of(
            RemediationPlanStatus.PENDING_CONFIGURATION, RemediationPlanStatus.NEW, RemediationPlanStatus.PENDING,
            RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL, RemediationPlanStatus.PENDING_MANUAL_APPROVAL);

    /**
     * Terminal statuses: cancelRemediationPlan and autoCancelRemediationPlan return false for a
     * plan in any of them, forced or not.
     */
    private static final Set<RemediationPlanStatus> FINAL = EnumSet.of(
            RemediationPlanStatus.COMPLETED, RemediationPlanStatus.CANCELLED,
            RemediationPlanStatus.AUTO_CANCELLED, RemediationPlanStatus.REJECTED);

    @PersistenceContext
    private EntityManager em;
    /**
     * Injected as a lazy proxy, so the bean is looked up on first call instead of when this
     * service is built.
     */
    @Autowired
    @Lazy
    private RemediationService remediationService;
    @Autowired
    @Lazy
    private AutomationTaskHelper automationTaskHelper;
    /**
     * Ticket integration is optional: every use goes through getIfAvailable and skips the ticket
     * work when no such bean exists.
     */
    @Autowired
    private ObjectProvider<PgExternalTicketService> ticketService;
    @Autowired
    private BranoviaProperties properties;

    /** How long a plan may stay in progress after its SLA end before the policy manager cancels it. */
    @Value("${rp.auto.cancel.grace.hours:0}")
    private long autoCancelGraceHours;

    // ---------------------------------------------------------------- used by the jobs

    /**
     * One context per agent task item of the activity, each tied to its automation activity, the
     * plan, the groups and the scheduler; an activity without items still gets one context.
     */
    @Override
    public void createRemediationPlanExecutionContext(Activity activity, PgTaskType pgTaskType, RemediationPlan remediationPlan,
                                                      Set<ComputerGroup> groups, AutomationTaskScheduler scheduler) {
        // Nothing is recorded for a missing activity or one without an id yet, because the item
        // query needs that id.
        if (activity == null || activity.getId() == null) {
            return;
        }
        // Items are ordered by id, so contexts are persisted in item order.
        List<AgentTaskItem> items = em.createQuery("select i from AgentTaskItem i where i.task.activity.id = :id order by i.id",
                AgentTaskItem.class).setParameter("id", activity.getId()).getResultList();
        // A single null entry makes the loop run once, which gives a context with no item and no
        // automation activity.
        List<AgentTaskItem> targets = items.isEmpty() ? Collections.singletonList(null) : items;
        for (AgentTaskItem item : targets) {
            // Takes the first automation activity linked to the item, or null when there is none;
            // setMaxResults(1) keeps a second link from failing the lookup.
            AutomationTaskActivity ata = item == null ? null : em.createQuery(
                            "select a from AutomationTaskActivity a where a.agentTaskItem = :item", AutomationTaskActivity.class)
                    .setParameter("item", item).setMaxResults(1).getResultList().stream().findFirst().orElse(null);
            // getReference links the plan by id without loading it, and the groups go into a new
            // set, so later changes to the caller's set do not reach the context.
            RemediationPlanExecutionContext ctx = new RemediationPlanExecutionContext()
                    .setAgentTaskItem(item)
                    .setAutomationTaskActivity(ata)
                    .setRemediationPlan(remediationPlan == null || remediationPlan.getId() == null ? null
                            : em.getReference(RemediationPlan.class, remediationPlan.getId()))
                    .setTaskType(pgTaskType)
                    .setComputerGroups(groups == null ? null : new HashSet<>(groups))
                    .setTaskScheduler(scheduler);
            em.persist(ctx);
        }
    }

    /**
     * The two arguments are the record caps the database normalizer reads for workflow execution
     * states and plan execution states: finished rows beyond the newest cap are deleted, oldest first.
     */
    @Override
    public void deleteWorkflowExecutionStatesByLimit(int limitDays, int limitSizeInMegabytes) {
        // wfLimit is how many of the newest finished rows survive, and a negative cap counts as 0,
        // which deletes every finished row. With finished ids 9, 7 and 4 and a cap of 1,
        // setFirstResult(1) skips 9, so 7 and 4 are deleted; rows without an end time are never
        // selected.
        int wfLimit = Math.max(0, limitDays);
        List<Long> wfIds = em.createQuery("select w.id from WorkFlowExecutionState w where w.endTime is not null "
                + "order by w.id desc", Long.class).setFirstResult(wfLimit).getResultList();
        deleteInBatches("delete from WorkFlowExecutionState w where w.id in :ids", wfIds);

        int rpLimit = Math.max(0, limitSizeInMegabytes);
        List<Long> rpIds = em.createQuery("select s.id from RemediationPlanExecutionState s where s.endTime is not null "
                + "order by s.id desc", Long.class).setFirstResult(rpLimit).getResultList();
        // Each batch of up to 1000 plan states first loses its workflow execution rows by bulk
        // delete, so no workflow row is left pointing at a removed plan state.
        for (int i = 0; i < rpIds.size(); i += 1000) {
            List<Long> part = rpIds.subList(i, Math.min(rpIds.size(), i + 1000));
            em.createQuery("delete from WorkFlowExecutionState w where w.remediationPlanExecutionState.id in :ids")
                    .setParameter("ids", part).executeUpdate();
            // Plan states are loaded and removed one by one, so the entity's mapped cascades and
            // callbacks apply, which a bulk delete would skip.
            em.createQuery("select s from RemediationPlanExecutionState s where s.id in :ids", RemediationPlanExecutionState.class)
                    .setParameter("ids", part).getResultList().forEach(em::remove);
        }
        // Logs only when at least one row was selected for deletion.
        if (!wfIds.isEmpty() || !rpIds.isEmpty()) {
            log.info("Deleted {} workflow execution states and {} plan execution states over the limits", wfIds.size(), rpIds.size());
        }
    }

    /**
     * Deletes the ids in chunks of 1000 to bound the size of each IN list, and an empty list runs
     * no query. The JPQL must name its list parameter ids.
     */
    private void deleteInBatches(String jpql, List<Long> ids) {
        for (int i = 0; i < ids.size(); i += 1000) {
            em.createQuery(jpql).setParameter("ids", ids.subList(i, Math.min(ids.size(), i + 1000))).executeUpdate();
        }
    }

    // ---------------------------------------------------------------- ITSM

    @Override
    public boolean isITSMRemediationPlanEnabled() {
        // True only when the property enables external approval and a ticket service bean exists.
        return properties.isItsmExternalApprovalEnabled() && ticketService.getIfAvailable() != null;
    }

    /**
     * Sends a PENDING plan for ITSM approval or, with retry, sends again a plan already in
     * SENT_FOR_ITSM_APPROVAL. On success the error message is cleared and the plan becomes
     * SENT_FOR_ITSM_APPROVAL. When the ticket service throws, only the error message is stored, so
     * a PENDING plan stays PENDING and can be sent on a later run.
     */
    @Override
    public void sendForITSMApproval(RemediationPlan rp, boolean retry) throws PermissionException {
        rp = attach(rp);
        boolean due = rp.getStatus() == RemediationPlanStatus.PENDING
                || (retry && rp.getStatus() == RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL);
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        // Without a ticket service the plan is left untouched, even when it is due.
        if (!due || tickets == null) {
            return;
        }
        try {
            String ticketId = tickets.createOrReopenTicketForRemediationPlan(rp);
            rp.setErrMsg(null);
            rp.setStatus(RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL);
            log.info("Remediation plan {} sent for ITSM approval, ticket {}", rp.getId(), ticketId);
        } catch (BranoviaException e) {
            rp.setErrMsg(e.getMessage());
            log.warn("Remediation plan {} could not be sent for ITSM approval: {}", rp.getId(), e.getMessage());
        }
    }

    /** Applies the plan's ticket decision: approved, rejected or cancelled. */
    @Override
    public boolean checkForITSMApproval(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        if (rp.getStatus() != RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL) {
            return false;
        }
        return applyTicketDecision(rp);
    }

    /**
     * Works like checkForITSMApproval but also accepts PENDING plans, so a plan whose ticket was
     * decided before the plan was marked as sent still moves on.
     */
    @Override
    public boolean processUnhandledPlanByITSMStatus(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        if (rp.getStatus() != RemediationPlanStatus.PENDING && rp.getStatus() != RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL) {
            return false;
        }
        return applyTicketDecision(rp);
    }

    /**
     * Returns true only when the ticket's status changed the plan. APPROVED stamps the approval
     * time; REJECTED and CANCELLED record ITSM as the canceller with the current time, and only
     * CANCELLED sends the cancellation email. OPENED, FAILED and DONE leave the plan as it is.
     */
    private boolean applyTicketDecision(RemediationPlan rp) {
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        PgExternalTicket ticket = tickets == null ? null : tickets.findByRemediationPlan(rp);
        // With no ticket service, no ticket or no ticket status yet, there is nothing to apply.
        if (ticket == null || ticket.getStatus() == null) {
            return false;
        }
        switch (ticket.getStatus()) {
            case APPROVED:
                rp.setApprovalTime(new Date());
                rp.setStatus(RemediationPlanStatus.ITSM_APPROVED);
                return true;
            case REJECTED:
                rp.setCancelledBy(RemediationPlanCancelledBy.ITSM).setCancellationTime(new Date());
                rp.setStatus(RemediationPlanStatus.REJECTED);
                return true;
            case CANCELLED:
                rp.setCancelledBy(RemediationPlanCancelledBy.ITSM).setCancellationTime(new Date());
                rp.setStatus(RemediationPlanStatus.CANCELLED);
                remediationService.sendCancellationEmail(rp);
                return true;
            default:
                return false;
        }
    }

    /**
     * Delegates to the ticket service when it exists; otherwise does nothing.
     */
    @Override
    public void retryClosingItsmTickets() {
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        if (tickets != null) {
            tickets.retryClosingItsmTickets();
        }
    }

    // ---------------------------------------------------------------- WSUS

    /**
     * From approved: the groups of the plan's matrix take the plan's approvals (the state WSUS
     * approvals are made from), a plan execution state starts (with a WSUS sync state when the plan
     * holds WSUS computers) and the plan goes in progress.
     */
    @Override
    public boolean syncWsusByApprovedRemediationPlanChanges(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        // Plans whose WSUS sync was skipped or succeeded are accepted as well, so any of these
        // three statuses can lead to IN_PROGRESS.
        if (rp.getStatus() != RemediationPlanStatus.ITSM_APPROVED && rp.getStatus() != RemediationPlanStatus.WSUS_SYNC_SKIPPED
                && rp.getStatus() != RemediationPlanStatus.WSUS_SYNC_SUCCEEDED) {
            return false;
        }
        // A null OS list takes the groups of every step.
        setUpdatesStatusForGroups(rp, null);
        RemediationPlanExecutionState state = executionState(rp);
        // Any computer with a WSUS uid counts as a WSUS computer.
        boolean wsus = remediationService.getRemediationPlanComputers(rp).stream().anyMatch(c -> c.getWsusUid() != null);
        // Created only when absent, so calling this again does not add a second sync state.
        if (wsus && state.getWsusSyncState() == null) {
            state.setWsusSyncState(new WsusSyncState());
        }
        rp.setStatus(RemediationPlanStatus.IN_PROGRESS);
        return true;
    }

    /** The managed plan: jobs hand in plans read in earlier transactions. */
    private RemediationPlan attach(RemediationPlan rp) throws PermissionException {
        // An unsaved plan, or one already managed, is returned as is; any other plan goes through
        // saveUnconditionally. Callers must go on with the returned instance, which is why every
        // method here reassigns rp.
        return rp.getId() == null || em.contains(rp) ? rp : remediationService.saveUnconditionally(rp);
    }

    /**
     * For callers that do not declare PermissionException: the exception is rethrown as
     * IllegalStateException with the original as its cause.
     */
    private RemediationPlan attachQuietly(RemediationPlan rp) {
        try {
            return attach(rp);
        } catch (PermissionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Gets or creates the plan's execution state: the first row found is reused, otherwise a new
     * one starting now is persisted. Any caller may therefore create the state as a side effect,
     * for instance processPendingCancel on a plan that never started.
     */
    private RemediationPlanExecutionState executionState(RemediationPlan rp) {
        List<RemediationPlanExecutionState> found = em.createQuery("select s from RemediationPlanExecutionState s where "
                + "s.remediationPlan = :rp", RemediationPlanExecutionState.class).setParameter("rp", rp).getResultList();
        if (!found.isEmpty()) {
            return found.get(0);
        }
        RemediationPlanExecutionState s = new RemediationPlanExecutionState();
        s.setRemediationPlan(rp);
        s.setStartTime(new Date());
        em.persist(s);
        return s;
    }

    /**
     * Each group of the plan's matrix (of the steps whose workflow is for one of osNames, all when
     * null) takes the approval status the plan gives each of its updates.
     */
    @Override
    public void setUpdatesStatusForGroups(RemediationPlan rp, Collection<OsName> osNames) throws PermissionException {
        rp = attach(rp);
        if (rp.getRemediationCycle() == null) {
            return;
        }
        // A LinkedHashSet keeps the groups in step order and drops a group used by several steps;
        // when osNames is given, steps without a workflow are dropped as well.
        Set<ComputerGroup> groups = rp.getRemediationCycle().getSteps().stream()
                .filter(s -> s.getGroup() != null)
                .filter(s -> osNames == null || (s.getWorkFlow() != null && osNames.contains(s.getWorkFlow().getOsName())))
                .map(CycleStep::getGroup).collect(Collectors.toCollection(LinkedHashSet::new));
        List<RemediationPlanUpdateStatus> updates = em.createQuery("select s from RemediationPlanUpdateStatus s where "
                + "s.remediationPlan = :rp", RemediationPlanUpdateStatus.class).setParameter("rp", rp).getResultList();
        // With no groups or no plan updates, no status rows are touched.
        if (groups.isEmpty() || updates.isEmpty()) {
            return;
        }
        // Existing statuses of these groups are keyed by group id and update id, so group 12 with
        // update 345 gives "12:345". The query returns rows for any update of the groups, but only
        // the plan's updates are looked up.
        Map<String, ComputerGroupUpdateStatus> existing = new HashMap<>();
        em.createQuery("select g from ComputerGroupUpdateStatus g where g.group in :groups", ComputerGroupUpdateStatus.class)
                .setParameter("groups", groups).getResultList()
                .forEach(g -> existing.put(g.getGroup().getId() + ":" + g.getUpdatePatch().getId(), g));
        for (ComputerGroup g : groups) {
            for (RemediationPlanUpdateStatus u : updates) {
                ComputerGroupUpdateStatus gs = existing.get(g.getId() + ":" + u.getUpdatePatch().getId());
                // A missing pair gets a new row, and an existing one is overwritten with the
                // plan's status whatever it held before.
                if (gs == null) {
                    em.persist(new ComputerGroupUpdateStatus().setGroup(g).setUpdatePatch(u.getUpdatePatch())
                            .setApprovalStatus(u.getApprovalStatus()));
                } else {
                    gs.setApprovalStatus(u.getApprovalStatus());
                }
            }
        }
    }

    /** WSUS sync tasks of the plan (system tasks run for it) that failed. */
    private boolean hasFailedWsusSyncTasks(RemediationPlan rp) {
        // Counts the plan's SYSTEM contexts whose agent task item failed; a single failure is
        // enough.
        return em.createQuery("select count(c) from RemediationPlanExecutionContext c where c.remediationPlan = :rp "
                        + "and c.taskType = :t and c.agentTaskItem.status = :failed", Long.class)
                .setParameter("rp", rp).setParameter("t", PgTaskType.SYSTEM).setParameter("failed", AgentTaskItemStatus.FAILED)
                .getSingleResult() > 0;
    }

    @Override
    public boolean checkForFailedWsusSyncTasksForSynced(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        // Only plans that are syncing or already synced are checked.
        if (rp.getStatus() != RemediationPlanStatus.WSUS_SYNC && rp.getStatus() != RemediationPlanStatus.WSUS_SYNC_SUCCEEDED) {
            return false;
        }
        if (hasFailedWsusSyncTasks(rp)) {
            // Both the plan and its execution state are marked failed, and the state is created
            // here if the plan has none.
            rp.setStatus(RemediationPlanStatus.WSUS_SYNC_FAILED);
            executionState(rp).setResultStatus(ResultStatus.FAILED);
            return true;
        }
        return false;
    }

    @Override
    public boolean checkForFailedWsusSyncTasksForCompleted(RemediationPlan rp) {
        rp = attachQuietly(rp);
        // A completed plan is only reported on; neither the plan nor its state changes.
        return rp.getStatus() == RemediationPlanStatus.COMPLETED && hasFailedWsusSyncTasks(rp);
    }

    // ---------------------------------------------------------------- workflows

    @Override
    public boolean createPrePatchingWorkflowExecutionActivities(RemediationPlan rp) throws PermissionException {
        // Pre-patching has no previous stage, so it can start as soon as the plan is in progress.
        return runStage(rp, WorkFlowExecutionType.PRE_PATCHING, null);
    }

    @Override
    public boolean createPatchingWorkflowExecutionActivities(RemediationPlan rp) throws PermissionException {
        // Patching on a computer waits for that computer's pre-patching rows of the same workflow.
        return runStage(rp, WorkFlowExecutionType.APPLY_UPDATES, WorkFlowExecutionType.PRE_PATCHING);
    }

    @Override
    public boolean createPostPatchingWorkflowExecutionActivities(RemediationPlan rp) {
        // Post-patching waits in the same way for the patching rows.
        return runStage(rp, WorkFlowExecutionType.POST_PATCHING, WorkFlowExecutionType.APPLY_UPDATES);
    }

    /**
     * For every step of the matrix and every computer of its group that still needs the plan's
     * updates: once the previous stage finished on it (none for pre-patching), starts the stage's
     * tasks of the step's workflow on the computer's endpoint. A pre- or post-patching stage without
     * tasks is recorded as done at once, so the next stage can follow; a patching stage without an
     * action, or a computer without an endpoint, is recorded as failed.
     */
    private boolean runStage(RemediationPlan plan, WorkFlowExecutionType stage, WorkFlowExecutionType previous) {
        RemediationPlan rp = attachQuietly(plan);
        // Only running plans with a cycle have stages to run.
        if (rp.getStatus() != RemediationPlanStatus.IN_PROGRESS || rp.getRemediationCycle() == null) {
            return false;
        }
        RemediationPlanExecutionState state = executionState(rp);
        // All workflow rows of this execution are loaded once, so rows persisted later in this
        // call are not in the list.
        List<WorkFlowExecutionState> states = em.createQuery("select w from WorkFlowExecutionState w where "
                + "w.remediationPlanExecutionState = :s", WorkFlowExecutionState.class).setParameter("s", state).getResultList();
        // Computers whose compliance status is not INSTALLED; only the pre-patching stage filters
        // on this, and later stages follow from the rows of the stage before.
        Set<Long> needing = remediationService.getRemediationPlanComputerComplianceDataHolders(rp).stream()
                .filter(d -> d.getStatus() != EndpointUpdateStatus.INSTALLED)
                .map(RemediationPlanComputerComplianceDataDto::getComputerId).collect(Collectors.toSet());
        boolean progressed = false;
        for (CycleStep step : rp.getRemediationCycle().getSteps()) {
            WorkFlow wf = step.getWorkFlow();
            if (wf == null || step.getGroup() == null) {
                continue;
            }
            // Computers of the step's group, matched by OS; a null OS on either the workflow or
            // the computer matches any.
            List<PgComputer> computers = remediationService.getRemediationPlanComputers(rp).stream()
                    .filter(c -> c.getGroups().contains(step.getGroup()))
                    .filter(c -> stage != WorkFlowExecutionType.PRE_PATCHING || needing.contains(c.getId()))
                    .filter(c -> wf.getOsName() == null || c.getOsName() == null || c.getOsName().isOfOsType(wf.getOsName()))
                    .collect(Collectors.toList());
            List<PgComputer> due = new ArrayList<>();
            for (PgComputer c : computers) {
                // Any row of this stage for the computer and workflow, open or closed, means the
                // stage already ran there.
                boolean started = states.stream().anyMatch(s -> s.getExecutionType() == stage && sameStep(s, c, wf));
                // The previous stage counts as done when it has at least one closed row and no
                // open one. With two pre-patching tasks, one closed and one open, patching still
                // waits.
                boolean previousDone = previous == null || (states.stream().anyMatch(s -> s.getExecutionType() == previous
                        && sameStep(s, c, wf) && s.getEndTime() != null) && states.stream().noneMatch(s -> s.getExecutionType() == previous
                        && sameStep(s, c, wf) && s.getEndTime() == null));
                // Only FAILED blocks the next stage; FAILED_PARTIALLY and CANCELLED rows let it go
                // on.
                boolean previousFailed = previous != null && states.stream().anyMatch(s -> s.getExecutionType() == previous
                        && sameStep(s, c, wf) && s.getResultStatus() == ResultStatus.FAILED);
                if (!started && previousDone && !previousFailed) {
                    due.add(c);
                }
            }
            if (due.isEmpty()) {
                continue;
            }
            List<AutomationTask> tasks = stageTasks(wf, stage);
            // The context task type follows the stage, and patching maps to PATCH.
            PgTaskType taskType = stage == WorkFlowExecutionType.PRE_PATCHING ? PgTaskType.PRE_PATCH
                    : stage == WorkFlowExecutionType.POST_PATCHING ? PgTaskType.POST_PATCH : PgTaskType.PATCH;
            for (PgComputer c : due) {
                // All rows started for one computer share this time.
                Date now = new Date();
                // Such a row is closed at once, with equal start and end times and no activity, so
                // closeFinishedActivities never selects it.
                if (tasks.isEmpty() || c.getEndpointServer() == null) {
                    em.persist(new WorkFlowExecutionState().setWorkFlow(wf).setComputer(c).setExecutionType(stage)
                            .setStartTime(now).setEndTime(now)
                            .setResultStatus(tasks.isEmpty() && stage != WorkFlowExecutionType.APPLY_UPDATES ? ResultStatus.OK : ResultStatus.FAILED)
                            .setRemediationPlanExecutionState(state));
                    progressed = true;
                    continue;
                }
                // One activity per task, each run on the computer's endpoint only and each with
                // its own open row; closeFinishedActivities closes each row when its activity's
                // items finish.
                for (AutomationTask task : tasks) {
                    Activity activity = automationTaskHelper.runTaskActivityWithCallable(task, new TaskResultListener(),
                            Collections.singletonList(c.getEndpointServer().getId()));
                    em.persist(new WorkFlowExecutionState().setActivity(activity).setWorkFlow(wf).setComputer(c)
                            .setExecutionType(stage).setStartTime(now).setRemediationPlanExecutionState(state));
                    // The context ties the activity to the plan and to the step's group, with no
                    // scheduler.
                    createRemediationPlanExecutionContext(activity, taskType, rp, Collections.singleton(step.getGroup()), null);
                    progressed = true;
                }
            }
        }
        // True when any row was persisted in this call.
        return progressed;
    }

    private static boolean sameStep(WorkFlowExecutionState s, PgComputer c, WorkFlow wf) {
        // A row matches by computer id and workflow id only; the step and its group are not
        // compared.
        return Objects.equals(s.getComputer().getId(), c.getId()) && Objects.equals(s.getWorkFlow().getId(), wf.getId());
    }

    /**
     * Pre- and post-patching use the workflow's task lists, with null read as empty; every other
     * stage, patching included, uses the single action or nothing.
     */
    private static List<AutomationTask> stageTasks(WorkFlow wf, WorkFlowExecutionType stage) {
        switch (stage) {
            case PRE_PATCHING:
                return wf.getPrePatchingTasks() == null ? Collections.emptyList() : wf.getPrePatchingTasks();
            case POST_PATCHING:
                return wf.getPostPatchingTasks() == null ? Collections.emptyList() : wf.getPostPatchingTasks();
            default:
                return wf.getAction() == null ? Collections.emptyList() : Collections.singletonList(wf.getAction());
        }
    }

    /** Closes the plan's open workflow executions whose activity has finished: OK, failed or partly failed. */
    @Override
    public boolean closeFinishedActivities(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        // Only open rows with an activity are selected; rows without one were closed when they
        // were created.
        List<WorkFlowExecutionState> open = em.createQuery("select w from WorkFlowExecutionState w where "
                + "w.remediationPlanExecutionState.remediationPlan = :rp and w.endTime is null and w.activity is not null",
                WorkFlowExecutionState.class).setParameter("rp", rp).getResultList();
        boolean closed = false;
        for (WorkFlowExecutionState w : open) {
            // Statuses of all items of all tasks of the activity.
            List<AgentTaskItemStatus> items = em.createQuery("select i.status from AgentTaskItem i where i.task.activity = :a",
                    AgentTaskItemStatus.class).setParameter("a", w.getActivity()).getResultList();
            ResultStatus result = resultOf(items);
            // A null result leaves the row open for a later run.
            if (result != null) {
                w.setEndTime(new Date()).setResultStatus(result);
                closed = true;
            }
        }
        return closed;
    }

    /** Null while an item still runs; OK when all are done, FAILED when none is, else FAILED_PARTIALLY. */
    static ResultStatus resultOf(Collection<AgentTaskItemStatus> items) {
        // An activity with no items also yields null, so its row stays open.
        if (items.isEmpty() || !items.stream().allMatch(FINISHED_ITEM::contains)) {
            return null;
        }
        long done = items.stream().filter(s -> s == AgentTaskItemStatus.DONE).count();
        // All CANCELLED gives CANCELLED, which is checked before the done count. Traces: DONE,
        // DONE gives OK; DONE, FAILED gives FAILED_PARTIALLY; FAILED, CANCELLED gives FAILED;
        // DONE, CANCELLED gives FAILED_PARTIALLY.
        if (items.stream().allMatch(s -> s == AgentTaskItemStatus.CANCELLED)) {
            return ResultStatus.CANCELLED;
        }
        return done == items.size() ? ResultStatus.OK : done == 0 ? ResultStatus.FAILED : ResultStatus.FAILED_PARTIALLY;
    }

    /**
     * A running plan completes once it has started work and no workflow execution is open, and
     * every computer either has its updates or ran its post-patching stage (or failed before it).
     */
    @Override
    public boolean moveInProgressPlansToCompleted(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        if (rp.getStatus() != RemediationPlanStatus.IN_PROGRESS) {
            return false;
        }
        RemediationPlanExecutionState state = executionState(rp);
        List<WorkFlowExecutionState> states = em.createQuery("select w from WorkFlowExecutionState w where "
                + "w.remediationPlanExecutionState = :s", WorkFlowExecutionState.class).setParameter("s", state).getResultList();
        // Any open row, of any stage, keeps the plan running.
        if (states.stream().anyMatch(w -> w.getEndTime() == null)) {
            return false;
        }
        // INSTALLED computers are skipped, so with no rows at all and every computer INSTALLED the
        // loop passes and the plan completes.
        for (RemediationPlanComputerComplianceDataDto d : remediationService.getRemediationPlanComputerComplianceDataHolders(rp)) {
            if (d.getStatus() == EndpointUpdateStatus.INSTALLED) {
                continue;
            }
            // A computer counts as finished with any post-patching row, whatever its result, or
            // with any FAILED row of any stage or workflow.
            boolean finished = states.stream().anyMatch(w -> Objects.equals(w.getComputer().getId(), d.getComputerId())
                    && (w.getExecutionType() == WorkFlowExecutionType.POST_PATCHING || w.getResultStatus() == ResultStatus.FAILED));
            if (!finished) {
                return false;
            }
        }
        // FAILED or FAILED_PARTIALLY rows make the state FAILED_PARTIALLY; CANCELLED rows do not
        // count as failures.
        boolean anyFailed = states.stream().anyMatch(w -> w.getResultStatus() == ResultStatus.FAILED
                || w.getResultStatus() == ResultStatus.FAILED_PARTIALLY);
        state.setEndTime(new Date());
        state.setResultStatus(anyFailed ? ResultStatus.FAILED_PARTIALLY : ResultStatus.OK);
        rp.setStatus(RemediationPlanStatus.COMPLETED);
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        if (tickets != null) {
            // The ticket is closed through the service whenever the service exists.
            tickets.closeTicket(rp);
        }
        remediationService.sendRpCompleteEmail(rp);
        return true;
    }

    @Override
    public Long getRpIdForOpenWfExecutionsOnComputer(PgComputer pgComputer) {
        // Returns the plan id of the oldest open row on the computer by row id, or null when the
        // computer has no open row.
        List<Long> ids = em.createQuery("select w.remediationPlanExecutionState.remediationPlan.id from WorkFlowExecutionState w "
                + "where w.computer = :c and w.endTime is null order by w.id", Long.class)
                .setParameter("c", pgComputer).setMaxResults(1).getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    // ---------------------------------------------------------------- cancel

    /** Cancels by policy a running plan whose SLA end (plus the grace hours) has passed, or any plan when forced. */
    @Override
    public boolean autoCancelRemediationPlan(RemediationPlan rp, boolean force) throws PermissionException {
        rp = attach(rp);
        // A plan that is already final is left as it is, even when forced.
        if (FINAL.contains(rp.getStatus())) {
            return false;
        }
        // Overdue means the current time is past the SLA end plus the grace hours: with an SLA end
        // at 10:00 and 2 grace hours, the plan becomes overdue after 12:00. Without an SLA end a
        // plan is never overdue.
        boolean overdue = rp.getSlaEndDate() != null && System.currentTimeMillis()
                > rp.getSlaEndDate().getTime() + TimeUnit.HOURS.toMillis(autoCancelGraceHours);
        // Without force only an overdue IN_PROGRESS plan qualifies; with force any non-final
        // status does.
        if (!force && !(rp.getStatus() == RemediationPlanStatus.IN_PROGRESS && overdue)) {
            return false;
        }
        // Set before cancel so that, if the plan waits in PENDING_CANCEL, processPendingCancel
        // still ends it as AUTO_CANCELLED.
        rp.setCancelledBy(RemediationPlanCancelledBy.POLICY_MANAGER);
        return cancel(rp, RemediationPlanStatus.AUTO_CANCELLED);
    }

    /**
     * A plan not yet approved is cancelled at once; an approved or running one only when forced:
     * with open workflow executions it waits in pending-cancel until they are closed.
     */
    @Override
    public boolean cancelRemediationPlan(RemediationPlan rp, final boolean force) throws PermissionException {
        rp = attach(rp);
        // Final plans and plans already pending cancellation are skipped, forced or not.
        if (FINAL.contains(rp.getStatus()) || rp.getStatus() == RemediationPlanStatus.PENDING_CANCEL
                || rp.getStatus() == RemediationPlanStatus.PENDING_CANCEL_ARCHIVE) {
            return false;
        }
        if (!force && !NOT_APPROVED_YET.contains(rp.getStatus())) {
            return false;
        }
        // A canceller set earlier is kept, and only an unset one becomes USER.
        if (rp.getCancelledBy() == null) {
            rp.setCancelledBy(RemediationPlanCancelledBy.USER);
        }
        return cancel(rp, RemediationPlanStatus.CANCELLED);
    }

    private boolean cancel(RemediationPlan rp, RemediationPlanStatus finalStatus) {
        // The cancellation time is stamped now, even when the plan only goes to PENDING_CANCEL.
        rp.setCancellationTime(new Date());
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        // The ticket is closed only when the plan has one.
        if (tickets != null && tickets.findByRemediationPlan(rp) != null) {
            tickets.closeTicketOnCancel(rp);
        }
        Long open = em.createQuery("select count(w) from WorkFlowExecutionState w where "
                + "w.remediationPlanExecutionState.remediationPlan = :rp and w.endTime is null", Long.class)
                .setParameter("rp", rp).getSingleResult();
        // Open rows put off the end: the plan waits in PENDING_CANCEL and the email is sent by
        // processPendingCancel, which picks the final status from the canceller rather than from
        // finalStatus.
        if (open > 0) {
            rp.setStatus(RemediationPlanStatus.PENDING_CANCEL);
        } else {
            rp.setStatus(finalStatus);
            remediationService.sendCancellationEmail(rp);
        }
        return true;
    }

    /** Closes the open executions of a plan pending cancellation, then cancels (and archives) it. */
    @Override
    public boolean processPendingCancel(RemediationPlan rp) throws PermissionException {
        rp = attach(rp);
        if (rp.getStatus() != RemediationPlanStatus.PENDING_CANCEL && rp.getStatus() != RemediationPlanStatus.PENDING_CANCEL_ARCHIVE) {
            return false;
        }
        // Each open row becomes (computer, activity id or null, row id), the form that
        // processActivitiesOfCancelledPlan takes.
        List<Triple<PgComputer, Long, Long>> tracker = em.createQuery("select w from WorkFlowExecutionState w where "
                        + "w.remediationPlanExecutionState.remediationPlan = :rp and w.endTime is null", WorkFlowExecutionState.class)
                .setParameter("rp", rp).getResultList().stream()
                .map(w -> Triple.of(w.getComputer(), w.getActivity() == null ? null : w.getActivity().getId(), w.getId()))
                .collect(Collectors.toList());
        processActivitiesOfCancelledPlan(rp, tracker);
        // A plan waiting in PENDING_CANCEL_ARCHIVE is also archived.
        if (rp.getStatus() == RemediationPlanStatus.PENDING_CANCEL_ARCHIVE) {
            rp.setArchived(true);
        }
        rp.setStatus(rp.getCancelledBy() == RemediationPlanCancelledBy.POLICY_MANAGER
                ? RemediationPlanStatus.AUTO_CANCELLED : RemediationPlanStatus.CANCELLED);
        // The execution state, created here if the plan never had one, ends as CANCELLED.
        executionState(rp).setEndTime(new Date());
        executionState(rp).setResultStatus(ResultStatus.CANCELLED);
        remediationService.sendCancellationEmail(rp);
        return true;
    }

    /**
     * Each tracker entry is (computer, activity id, workflow execution state id): the activity's
     * unfinished items are cancelled and the execution closed as cancelled.
     */
    @Override
    public void processActivitiesOfCancelledPlan(RemediationPlan rp, Collection<Triple<PgComputer, Long, Long>> activitiesTracker) {
        Date now = new Date();
        for (Triple<PgComputer, Long, Long> t : activitiesTracker) {
            // Rows without an activity have no items to cancel, so only the row itself is closed.
            if (t.getMiddle() != null) {
                // Bulk update of the activity's unfinished items, with end date now, while
                // finished items keep their status. A bulk update bypasses the persistence
                // context, so item entities already loaded in this transaction still show their
                // old status.
                em.createQuery("update AgentTaskItem i set i.status = :cancelled, i.endDate = :now where i.task.id in "
                                + "(select a.id from AgentTask a where a.activity.id = :act) and i.status not in :finished")
                        .setParameter("cancelled", AgentTaskItemStatus.CANCELLED).setParameter("now", now)
                        .setParameter("act", t.getMiddle()).setParameter("finished", FINISHED_ITEM).executeUpdate();
            }
            // A missing id or row is skipped, and a row that is already closed keeps its result.
            WorkFlowExecutionState w = t.getRight() == null ? null : em.find(WorkFlowExecutionState.class, t.getRight());
            if (w != null && w.getEndTime() == null) {
                w.setEndTime(now).setResultStatus(ResultStatus.CANCELLED);
            }
        }
    }

    /**
     * The plan's execution rows go; its execution contexts keep their history, pointing at the
     * snapshot instead of the plan; its ITSM ticket is removed.
     */
    @Override
    public void onRemediationPlanDeletion(RemediationPlan plan, RemediationPlanSnapshot snapshot) {
        // Workflow rows go first by bulk delete, because they refer to the plan's execution states
        // that are removed next.
        em.createQuery("delete from WorkFlowExecutionState w where w.remediationPlanExecutionState.id in "
                + "(select s.id from RemediationPlanExecutionState s where s.remediationPlan = :rp)").setParameter("rp", plan).executeUpdate();
        em.createQuery("select s from RemediationPlanExecutionState s where s.remediationPlan = :rp", RemediationPlanExecutionState.class)
                .setParameter("rp", plan).getResultList().forEach(em::remove);
        // Contexts are kept and repointed from the plan to the snapshot.
        em.createQuery("select c from RemediationPlanExecutionContext c where c.remediationPlan = :rp", RemediationPlanExecutionContext.class)
                .setParameter("rp", plan).getResultList()
                .forEach(c -> c.setRemediationPlan(null).setRemediationPlanSnapshot(snapshot));
        PgExternalTicketService tickets = ticketService.getIfAvailable();
        // The ticket is deleted only when the ticket service exists.
        if (tickets != null) {
            tickets.deleteByRemediationPlan(plan);
        }
    }
}
