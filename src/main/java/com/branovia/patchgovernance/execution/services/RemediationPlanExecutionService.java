package com.branovia.patchgovernance.execution.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.model.Activity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Members are implicitly public whether or not they repeat the modifier, so those written without
 * it belong to the contract just the same.
 */
public interface RemediationPlanExecutionService {

    public void sendForITSMApproval(final RemediationPlan rp, boolean retry) throws PermissionException;
	
	public boolean moveInProgressPlansToCompleted(RemediationPlan rp) throws PermissionException;

    /**
     * Calling this method from a remediation plan status of "Approved" should also move this plan to "In progress"
     * @return true if any change has been made to the remediation plan
     */
    public boolean syncWsusByApprovedRemediationPlanChanges(RemediationPlan rp) throws JsonProcessingException, PermissionException;

    /**
     * @return true if any workflow execution has been added or removed. Note that if some but not all the workflows have been added, this will still return true.
     */
    public boolean createPrePatchingWorkflowExecutionActivities(RemediationPlan rp) throws PermissionException;
	
    /**
     * @return true if any workflow execution has progressed. Note that if some but not all the workflows are at the next level, this will still return true.
     */
    public boolean createPatchingWorkflowExecutionActivities(RemediationPlan rp) throws PermissionException;
    
    /**
     * @return true if any workflow execution has progressed.
     */
    public boolean createPostPatchingWorkflowExecutionActivities(RemediationPlan rp);
    
	/**
	 * Automatically cancels the remediation plan if it's been "in progress" for too long.
	 */
	public boolean autoCancelRemediationPlan( RemediationPlan rp, boolean force) throws PermissionException;

	/**
	 * Cancel a remediation plan.
	 * 
	 * @param force force canceling the plan, even if it's approved. If the plan has already synced to WSUS changes, then uninstalling patch groups from WSUS will be attempted.
	 */
	public boolean cancelRemediationPlan(RemediationPlan rp, final boolean force) throws PermissionException;
	
	public boolean checkForITSMApproval(RemediationPlan rp) throws PermissionException;
	
	public boolean closeFinishedActivities(RemediationPlan rp) throws PermissionException;
	
	public void setUpdatesStatusForGroups(RemediationPlan rp, Collection<OsName> osNames) throws PermissionException;
	
    /**
     * The result is a boxed Long, so it can be null, and callers must check it before unboxing.
     */
    public Long getRpIdForOpenWfExecutionsOnComputer(PgComputer pgComputer);
	
	public boolean processPendingCancel(RemediationPlan rp) throws PermissionException;

	public boolean processUnhandledPlanByITSMStatus(RemediationPlan rp) throws PermissionException;

	public void createRemediationPlanExecutionContext(Activity activity, PgTaskType pgTaskType,
			RemediationPlan remediationPlan, Set<ComputerGroup> groups, AutomationTaskScheduler scheduler);

	/**
	 * This is one of the few plan checks without the public modifier, yet it is still public.
	 */
	boolean checkForFailedWsusSyncTasksForSynced(RemediationPlan rp) throws PermissionException;

	/**
	 * Unlike the Synced variant, this declares no checked exception, so an implementation cannot
	 * let a PermissionException escape from it.
	 */
	boolean checkForFailedWsusSyncTasksForCompleted(RemediationPlan rp);

	public void deleteWorkflowExecutionStatesByLimit(int limitDays, int limitSizeInMegabytes);

	boolean isITSMRemediationPlanEnabled();
	
	/**
	 * Each tracker entry is a positional Triple of a computer and two Long values, so callers and
	 * implementations must agree on which Long sits in the middle and which on the right.
	 */
	public void processActivitiesOfCancelledPlan(RemediationPlan rp, Collection<Triple<PgComputer,Long,Long>> activitiesTracker);

	public void onRemediationPlanDeletion(RemediationPlan plan, RemediationPlanSnapshot snapshot);

	public void retryClosingItsmTickets();
}
