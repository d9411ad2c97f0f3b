/*
 * Creates, looks up and updates automation task activities, each tied to one agent task item, and
 * keeps per-item transient data (data file, transient parameter values, remediation plan id) in a
 * shared in-memory map between an activity's creation and the handling of its result. buildCommand
 * returns a command whose consumer calls create for each agent task item it is given, and
 * registers a listener that publishes a TaskRunEndEvent. create saves the activity, caches the
 * task's transient data under the item id and writes audit log entries. When a result arrives,
 * findByAgentTaskItemAndUpdate restores that cached data, derives the exit status, may cancel
 * sibling items, runs post-execution actions and then notifies the watchdog and callbacks. Other
 * methods handle server-scoped search, per-server state counters, bulk cancellation and marking
 * activities as failed.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.dtos.AutomationTaskSchedulingDto;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.repositories.AutomationTaskActivityRepository;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.event.TaskRunEndEvent;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.Pair;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most methods run in a transaction and are guarded either by an authority check (APPLY_SERVICE or
 * VIEW_ACTIVITIES) or by PermitAll.
 */
@Service
public class AutomationTaskActivityServiceImpl implements AutomationTaskActivityService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Keyed by agent task item id. It is filled in create and read back in setTaskTransientData,
	 * where the entry may also be removed, so data supplied when the task was started is available
	 * again when that item's result is handled.
	 */
	@Autowired
	private TransientDataMap transientDataMap;

	@Autowired
	private AutomationTaskActivityRepository repository;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private QueryEngineService queryEngine;

	@Autowired
	private LogService logService;

	@Autowired
	private AuthorizationService authorizationService;

	/**
	 * Injected as a lazy proxy, so the target bean is only resolved on first use.
	 */
	@Autowired
	@Lazy
	private AutomationTaskWatchDog automationTaskWatchDog;

	@Autowired
	private AsyncContext asyncContext;

	/**
	 * Receives the result or failure notification for an item at the end of
	 * findByAgentTaskItemAndUpdate.
	 */
	@Autowired
	private AutomationTaskCallbackService callbackService;

	@Autowired
	private ScopeByServersUtil scopeByServersUtil;

	@Autowired
	private AutomationTaskService automationTaskService;

	@Autowired
	private AutomationTaskPostExecutionActionProcessor automationTaskPostExecutionActionProcessor;

	@Autowired
	@Lazy
	private RemediationPlanExecutionService remediationPlanExecutionService;

	/**
	 * Used in buildCommand to register a per-item listener that turns results into
	 * TaskRunEndEvents.
	 */
	@Autowired
	private AutomationTaskCallbackService automationTaskCallbackService;

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Copies references by assignment and overwrites dest even when a src value is null.
	 */
	private void copyTransientFields(AutomationTask src, AutomationTask dest) {
		dest.setDataFile(src.getDataFile());
		dest.setRemediationPlanId(src.getRemediationPlanId());
		dest.setTransientParameters(src.getTransientParameters());
	}

	/**
	 * Saves the activity first, then reloads its task by id and moves the transient values from
	 * the passed-in task onto it, because the caller's task object carries them. Expects the
	 * activity to have an agent task item with an endpoint server and a task with an id; a missing
	 * one ends in a NullPointerException. Returns the saved instance, not the reloaded task.
	 */
	@Transactional
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Override
	public AutomationTaskActivity create(AutomationTaskActivity activity) {
		Validate.notNull(activity, "AutomationTaskActivity cannot be null");

		AutomationTaskActivity persistedActivity = repository.save(activity);

		AgentTaskItem agentTaskItem = activity.getAgentTaskItem();
		EndpointServer server = agentTaskItem.getEndpointServer();
		AutomationTask task = automationTaskService.read(activity.getTask().getId(), false);
		// Carry the transient data of the given task over to the freshly read one.
		copyTransientFields(activity.getTask(), task);

		DataFile dataFile = task.getDataFile();
		List<AutomationTaskParameterValue> transientParameters = task.getTransientParameters();

		// An entry is only cached when at least one of the three values is present. For example, a
		// task with only a remediation plan id yields an entry whose data file and values are
		// null.
		if (dataFile != null || transientParameters != null || task.getRemediationPlanId() != null) {
			transientDataMap.put(agentTaskItem.getId(),
					new TransientDataMap.TransientData().setDataFile(dataFile)
							.setValues(transientParameters).setRemediationPlanId(task.getRemediationPlanId()));
			logger.debug("Caching data file and/or parameter values for agent task item {}", agentTaskItem.getId());
		}

		AutomationScript script = task.getScript();
		// Tasks without a script are named "one liner" in the audit details.
		String scriptName = script == null ? "one liner" : script.getName();
		AppUser appUser = authorizationService.readLoggedInUser();
		logService.log(LogLevel.AUDIT, server.getObjectDescription(), server.getMachineId(),
				Messages.message("logs.automation_tasks.start", task.getName()),
				Messages.message("logs.automation_tasks.start.details", scriptName, task.getParametersAsString()),
				appUser);

		// A second audit entry is written only for scheduled runs. The next slot start is
		// formatted in the entry's own time zone, or in the JVM default zone if the entry has
		// none. For example, a slot starting at 09:00 UTC is shown as 11:00 for a zone two hours
		// ahead.
		ScheduleEntry scheduleEntry = activity.getScheduleEntry();
		if (scheduleEntry != null) {
			logService.log(LogLevel.AUDIT, server.getObjectDescription(), server.getMachineId(),
					Messages.message("logs.automation_tasks.scheduled", task.getName()),
					Messages.message("logs.automation_tasks.scheduled.details", task.getName(),
							scheduleEntry.getTimezone(),
							FastDateFormat.getInstance("dd-MMM-yyyy HH:mm", scheduleEntry.getTimezone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(scheduleEntry.getTimezone())).
									format(scheduleEntry.getNextSlotStart())),
					appUser);
		}

		return persistedActivity;
	}

	/**
	 * Records a run that failed before reaching the agent. It builds an agent task item whose
	 * start and end are both now and creates an Activity for it. It then marks every agent task
	 * and item in that Activity as FAILED with the message, and saves a FAILURE activity whose
	 * output is the message. CMD tasks use NOTIFY_REBOOT as the action; all other types use
	 * RUN_AUTOMATION_TASK.
	 */
	@Transactional
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	public Pair<AutomationTaskActivity, Activity> createFailedActivity(AutomationTask task, EndpointServer endpointServer, Long exitCode, String message) {
		AgentTaskAction action = AutomationTaskType.CMD == task.getType() ? AgentTaskAction.NOTIFY_REBOOT
				: AgentTaskAction.RUN_AUTOMATION_TASK;

		AgentTaskItem agentTaskItem = new AgentTaskItem();
		agentTaskItem.setVm(endpointServer);
		Date date = new Date();
		agentTaskItem.setStartDate(date);
		agentTaskItem.setEndDate(date);
		Activity act = activityService.create(action, agentTaskItem);
		act.getTasks().forEach(agentTask -> {
			agentTask.setStatus(AgentTaskStatus.FAILED);
			agentTask.setErrorDetails(message);
			agentTask.getItems().forEach(item -> {
				item.setStatus(AgentTaskItemStatus.FAILED);
				item.setErrorData(message);
			});
		});

		AutomationTaskActivity activity = new AutomationTaskActivity()
				.setTask(task).setAgentTaskItem(agentTaskItem)
				.setExitStatus(AutomationActivityExitStatus.FAILURE)
				.setExitCode(exitCode)
				.setOutput(message);

		AutomationTaskActivity persistedActvity = repository.save(activity);

		// The task is reloaded only to get its script name and parameters for the audit entry,
		// which is logged without a server description or machine id.
		task = automationTaskService.read(task.getId(), false);
		AutomationScript script = task.getScript();
		String scriptName = script == null ? "one liner" : script.getName();

		logService.log(LogLevel.AUDIT,	null, null,
				Messages.message("logs.automation_tasks.failed", task.getName()),
				Messages.message("logs.automation_tasks.start.details", scriptName, task.getParametersAsString()),
				authorizationService.readLoggedInUser());
		return new Pair<>(persistedActvity, act);
	}

	/**
	 * Plain lookup: the task's transient data is not restored.
	 */
	@PermitAll
	@Transactional(readOnly = true)
	public AutomationTaskActivity getActivityByAgentTaskItem(Long agentTaskItemId) {
		Validate.notNull(agentTaskItemId, "agentTaskItemId cannot be null");
		return repository.findByAgentTaskItemId(agentTaskItemId);
	}

	/**
	 * Restores the cached transient data but keeps the cache entry, so later calls for the same
	 * item still find it.
	 */
	@PermitAll
	@Transactional(readOnly = true)
	public AutomationTaskActivity getActivityByAgentTaskItemAndUpdateTransientData(Long agentTaskItemId) {
		Validate.notNull(agentTaskItemId, "agentTaskItemId cannot be null");
		return getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItemId, false);
	}

	/**
	 * A null result from the repository is passed through as null.
	 */
	@PermitAll
	@Transactional(readOnly = true)
	public AutomationTaskActivity getActivityByAgentTaskItemAndUpdateTransientData(Long agentTaskItemId,
			boolean cleanTransientData) {
		Validate.notNull(agentTaskItemId, "agentTaskItemId cannot be null");
		return setTaskTransientData(repository.findByAgentTaskItemId(agentTaskItemId), cleanTransientData);
	}

	/**
	 * Resolves the item by id first; if none is found, the overload below returns null without
	 * notifying anyone.
	 */
	@PermitAll
	@Transactional
	public AutomationTaskActivity findByAgentTaskItemAndUpdate(Long agentTaskItemId,
			Long exitCode, String outMsg) {
		AgentTaskItem agentTaskItem = activityService.getAgentTaskItemById(agentTaskItemId);
		return findByAgentTaskItemAndUpdate(agentTaskItem, exitCode, outMsg);
	}

	/**
	 * Handles an item's result. The transient data is restored first, so the task carries its data
	 * file and parameters when post-execution actions run. The activity's exit code, output and
	 * status are then updated and its schedule entry is cleared. The watchdog and callback calls
	 * run even when no activity exists for the item; a null item returns at once.
	 */
	@PermitAll
	@Transactional
	public AutomationTaskActivity findByAgentTaskItemAndUpdate(AgentTaskItem agentTaskItem, Long exitCode, String outMsg) {
		if (agentTaskItem == null) return null;

		Long taskItemId = agentTaskItem.getId();

		AutomationTaskActivity automationTaskActivity = getActivityByAgentTaskItemAndUpdateTransientData(taskItemId);
		if (automationTaskActivity != null) {
			AutomationActivityExitStatus exitStatus = calculateExitStatus(automationTaskActivity, exitCode);
			
			automationTaskActivity
					.setExitCode(exitCode)
					.setOutput(outMsg)
					.setExitStatus(exitStatus)
					.setScheduleEntry(null);

			// Only a FAILURE status can cancel the remaining items of the same activity.
			if (exitStatus == AutomationActivityExitStatus.FAILURE) abortSubsequentOnFailure(agentTaskItem);
			
			// Receives the raw exit code, which may be null.
			automationTaskPostExecutionActionProcessor
					.processAutomationTaskPostExecutionAction(
							automationTaskActivity.getTask(),
							automationTaskActivity.getAgentTaskItem().getEndpointServer(),
							exitCode);
		}
		automationTaskWatchDog.watchTask(taskItemId);

		// A null exit code means no result was produced, so the failure callback is used instead
		// of the result callback.
		if (exitCode == null) {
			callbackService.onFail(taskItemId, outMsg);
		} else {
			callbackService.onResult(taskItemId, exitCode, outMsg);
		}

		return automationTaskActivity;
	}

	/**
	 * Does nothing unless the owning Activity has abortOnFailure set to TRUE; null counts as
	 * false. As the system user, it cancels each agent task's items that have not yet been
	 * processed. It also writes the cancel message as the output of every other item's automation
	 * activity, and skips the failed item so that its own output is kept.
	 */
	private void abortSubsequentOnFailure(AgentTaskItem agentTaskItem) {
		Activity activityByTaskId = activityService.getActivityByTaskId(agentTaskItem.getTask().getId());
		if (!Boolean.TRUE.equals(activityByTaskId.getAbortOnFailure())) return;

		List<AgentTask> tasks = activityByTaskId.getTasks();

		asyncContext.runAsSystemUser(() -> {
			for (AgentTask task : tasks) {
				String message = Messages.message("tasks.cancel.interconnected.on.previous.failure");
				activityService.terminateNonProcessedAgentTaskItems(task.getId(), message, AgentTaskItemStatus.CANCELLED);

				for (AgentTaskItem item : task.getItems()) {
					if (item.equals(agentTaskItem)) continue;
					AutomationTaskActivity activityByAgentTaskItem = getActivityByAgentTaskItem(item.getId());
					activityByAgentTaskItem.setOutput(message);
				}
			}
		});
	}
	
	/**
	 * Only cached values that are not null overwrite the task's fields, so a value already on the
	 * task survives a null in the cache. The cache entry is removed only when cleanTransientData
	 * is true; otherwise it stays for later reads.
	 */
	private AutomationTaskActivity setTaskTransientData(AutomationTaskActivity activity, boolean cleanTransientData) {
		if (activity != null) {
			Long id = activity.getAgentTaskItem().getId();
			TransientDataMap.TransientData transientData = transientDataMap.get(id);

			if (transientData != null) {
				if (transientData.dataFile != null) {
					logger.debug("Get task data file {} for agent task item {} from cache, will remove: {}", 
							transientData.dataFile.getName(), id, cleanTransientData);
					
					activity.getTask().setDataFile(transientData.dataFile);
				}

				if (transientData.values != null) {
					logger.debug("Get parameter values for agent task item {} from cache, will remove: {}", 
							id, cleanTransientData);
					
					activity.getTask().setTransientParameters(transientData.values);
				}
				
				if (transientData.remediationPlanId != null) {
					logger.debug("Get remediation plan ID {} for agent task item {} from cache, will remove: {}",
							transientData.remediationPlanId, id, cleanTransientData);

					activity.getTask().setRemediationPlanId(transientData.remediationPlanId);
				}

				if (cleanTransientData) {
					transientDataMap.remove(id);
				}
			}
		}
		return activity;
	}

	/**
	 * No explicit save is made: the managed entity's new output is written when the transaction
	 * commits.
	 */
	@PermitAll
	@Transactional
	@Override
	public void updateOutput(String output, Long agentTaskItemId) {
		Validate.notNull(agentTaskItemId, "AgentTaskItem id cannot be null");
		AutomationTaskActivity taskActivity = repository.findByAgentTaskItemId(agentTaskItemId);
		taskActivity.setOutput(output);
	}

	/**
	 * Two modes. When taskItemIdsExists is false, the item ids come from search(query) and are
	 * appended to taskItemIds, skipping duplicates, so the list must be mutable. In both modes
	 * each activity's schedule entry is cleared before cancelling.
	 */
	@Transactional
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Override
	public void cancelTasksForActivities(boolean taskItemIdsExists, List<Long> taskItemIds, JsonQuery query, String reason) {
		if (!taskItemIdsExists) {
			SearchResult<AutomationTaskActivity> searchResult = search(query);
			List<AutomationTaskActivity> automationTaskActivities = null;
			if (searchResult != null) {
				automationTaskActivities = searchResult.getResults();
			}

			if (automationTaskActivities != null && !automationTaskActivities.isEmpty()) {
				for (AutomationTaskActivity a : automationTaskActivities) {
					if (a == null) {
						continue;
					}

					if (a.getScheduleEntry() != null) {
						a.setScheduleEntry(null);
					}

					if (a.getAgentTaskItem() != null) {
						long id = a.getAgentTaskItem().getId();

						if (!taskItemIds.contains(id)) {
							taskItemIds.add(id);
						}
					}
				}
			}
		} else {
			for (Long taskItemId : taskItemIds) {
				AutomationTaskActivity activity = getActivityByAgentTaskItem(taskItemId);
				if (activity != null && activity.getScheduleEntry() != null) activity.setScheduleEntry(null);
			}
		}

		// Without any item ids there is nothing to fail or terminate.
		if (taskItemIds.isEmpty()) {
			return;
		}

		// Only the not-completed agent tasks that own the listed items are considered; duplicates
		// are dropped before filtering.
		List<AgentTask> agentTasks = activityService.readNotCompletedAgentTasksByAgentTaskItemIds(taskItemIds).stream()
				.distinct()
				.collect(Collectors.toList());
		// An agent task is marked FAILED only when all of its items are being cancelled. For
		// example, a task with items 5 and 6 is left alone when cancelling [5], but is failed when
		// cancelling [5, 6].
		agentTasks.stream()
				.filter(at -> CollectionUtils.isNotEmpty(at.getItems()) && 
						at.getItems().stream()
								.map(AgentTaskItem::getId)
								.allMatch(taskItemIds::contains))
				.forEach(at -> activityService.updateAgentTask(at.getId(), AgentTaskStatus.FAILED));

		// All listed items are terminated as CANCELLED with the given reason, whether or not their
		// agent task was failed above.
		activityService.terminateAgentTaskItems(taskItemIds, reason, AgentTaskItemStatus.CANCELLED);
	}

	/**
	 * Narrows the query to the servers the caller may see, matched on the "serverId" field. If the
	 * scoped query is JsonQuery.none(), the empty result is returned.
	 */
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
	@Override
	public SearchResult<AutomationTaskActivity> search(JsonQuery query) {
		SearchResult<AutomationTaskActivity> result = SearchResult.empty();

		JsonQuery jsonQuery = scopeByServersUtil.scopeByServers(query, null, "serverId");

		// The check is by identity on the scoped query. JsonQuery.none() returns an empty result
		// without running the engine.
		if (jsonQuery != JsonQuery.none()) {
			result = queryEngine.executeQuery(AutomationTaskActivity.class, jsonQuery);
		}

		return result;
	}

	/**
	 * Counts item states since daysBack days before now. Each row is [serverId, status name,
	 * count]; statuses are folded into three states and summed per server. For example, rows for
	 * server 7 of DONE 3, FAILED 2 and QUEUED 1 give {COMPLETED: 5, IN_PROGRESS: 1}.
	 */
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public Map<Long, Map<AutomationTaskActivityState, Integer>> getCounters(int daysBack) {
		Date dateFrom = Date.from(Instant.now().minus(daysBack, ChronoUnit.DAYS));

		List<Object[]> rawCounters = repository.getAgentTaskItemStateCounters(dateFrom);
		Map<Long, Map<AutomationTaskActivityState, Integer>> counters = new HashMap<>();

		for (Object[] rawCounter : rawCounters) {
			// Rows without a server id are skipped.
			if (rawCounter[0] == null) {
				continue;
			}
			Long serverId = JpaUtil.castToLong(rawCounter[0]);
			String state = (String) rawCounter[1];
			int value = JpaUtil.castToInteger(rawCounter[2]);
			// The server's map is created before the state is checked, so a server whose rows all
			// have unmapped statuses still appears, with an empty map.
			Map<AutomationTaskActivityState, Integer> countersForServer =
					counters.computeIfAbsent(serverId, k -> new HashMap<>(3));
			AutomationTaskActivityState convertedState = convertState(state);
			if (convertedState == null) {
				continue;
			}
			int savedCnt = countersForServer.getOrDefault(convertedState, 0);
			countersForServer.put(convertedState, value + savedCnt);
		}

		return counters;
	}

	/**
	 * The id is the automation task activity's own id, not an agent task item id.
	 */
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
	@Override
	public String getOutputForActivity(Long id) {
		Validate.notNull(id, "Activity id cannot be null");
		return repository.getById(id).getOutput();
	}

	/**
	 * Passes only the task's id on to the repository query.
	 */
	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public int countByTaskAndServerPendingOrActive(AutomationTask task, Long serverId) {
		return repository.countByTaskAndServerPendingOrActive(task.getId(), serverId);
	}


	/**
	 * Null ids and unknown items are ignored. Only the exit code and status change; the output is
	 * kept, and no explicit save is made.
	 */
	@Transactional
	@PermitAll
	public void setActivityFailedByAgentTaskItemId(Long agentTaskItemId, long exitCode) {
		if (agentTaskItemId == null) {
			return;
		}

		AutomationTaskActivity taskActivity = getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItemId);
		if (taskActivity != null) {
			taskActivity.setExitCode(exitCode)
					.setExitStatus(AutomationActivityExitStatus.FAILURE);
		}
	}


	/**
	 * Like setActivityFailedByAgentTaskItemId, but it also replaces the output with the message
	 * and saves explicitly.
	 */
	@Transactional
	@PermitAll
	public void updateActivityFailedExitCodeAndMessageByAgentTaskItemId(Long agentTaskItemId,
			long exitCode, String message) {
		if (agentTaskItemId == null) {
			return;
		}

		AutomationTaskActivity taskActivity = getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItemId);
		if (taskActivity != null) {
			taskActivity.setExitCode(exitCode)
					.setExitStatus(AutomationActivityExitStatus.FAILURE)
					.setOutput(message);
			repository.save(taskActivity);
		}
	}

	/**
	 * A null code is a FAILURE. Otherwise 0 means SUCCESS and anything else FAILURE, unless the
	 * script's exit code table lists the code, in which case the first matching entry decides. For
	 * example, code 2 listed as a success gives SUCCESS, and code 0 listed as a failure gives
	 * FAILURE.
	 */
	private AutomationActivityExitStatus calculateExitStatus(AutomationTaskActivity activity, Long exitCode) {
		if (exitCode == null) {
			return AutomationActivityExitStatus.FAILURE;
		}

		AutomationActivityExitStatus exitStatus = exitCode == 0 ? AutomationActivityExitStatus.SUCCESS
				: AutomationActivityExitStatus.FAILURE;
		AutomationScript script = activity.getTask().getScript();
		if (script != null) {
			List<AutomationScriptExitCode> exitCodes = script.getExitCodes();
			if (exitCodes != null) {
				for (AutomationScriptExitCode ec : exitCodes) {
					// The code is compared with equals on boxed Long values, so matching is by
					// value.
					if (Long.valueOf(ec.getCode()).equals(exitCode)) {
						exitStatus = ec.getSuccess() ? AutomationActivityExitStatus.SUCCESS
								: AutomationActivityExitStatus.FAILURE;
						break;
					}
				}
			}
		}
		return exitStatus;
	}

	/**
	 * DONE and FAILED become COMPLETED, QUEUED becomes IN_PROGRESS, and UNKNOWN, PENDING_APPROVAL
	 * and SCHEDULED become PENDING; any other status gives null and is skipped by the caller. A
	 * string that names no AgentTaskItemStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private AutomationTaskActivityState convertState(String state) {
		AgentTaskItemStatus atiStatus = AgentTaskItemStatus.valueOf(state);
		if (AgentTaskItemStatus.DONE.equals(atiStatus) || AgentTaskItemStatus.FAILED.equals(atiStatus)) {
			return AutomationTaskActivityState.COMPLETED;
		} else if (AgentTaskItemStatus.QUEUED.equals(atiStatus)) {
			return AutomationTaskActivityState.IN_PROGRESS;
		} else if (AgentTaskItemStatus.UNKNOWN.equals(atiStatus) || AgentTaskItemStatus.PENDING_APPROVAL.equals(atiStatus) ||
				AgentTaskItemStatus.SCHEDULED.equals(atiStatus)) {
			return AutomationTaskActivityState.PENDING;
		}
		return null;
	}

	@Transactional(readOnly = true)
	@PermitAll
	public int countActiveByAutomationTask(AutomationTask automationTask) {
		return repository.countActiveByTask(automationTask);
	}

	@Transactional(readOnly = true)
	@PermitAll
	public List<AgentTaskItem> findByAutomationTaskAndVmAndStatuses(AutomationTask automationTask, EndpointServer endpointServer, List<AgentTaskItemStatus> statuses) {
		return repository.findByAutomationTaskAndVmAndStatuses(automationTask, endpointServer, statuses);
	}

	/**
	 * Returns null when no activity has the id.
	 */
	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public AutomationTaskActivity getActivityById(Long id) {
		return repository.findById(id).orElse(null);
	}

	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public List<AutomationTaskSchedulingDto> readTaskSchedulingInfo() {
		return repository.findSchedulingInfo();
	}

	@Transactional(readOnly = true)
	@PermitAll
	public Optional<AutomationTaskSchedulingDto> getSchedulingNextSlotStartById(Long id) {
		return repository.getSchedulingNextSlotStartById(id);
	}

	/**
	 * Builds the command, creates a user Activity for the given servers and then opens a
	 * remediation plan execution context for it. The context is typed USER_SCHEDULED when
	 * hasSchedule is true and USER otherwise; hasSchedule is taken as given and not derived from
	 * scheduleEntry.
	 */
	@Transactional
	@PermitAll
	public void runTaskActivity(AutomationTask pgTask, Filter filter, List<Long> vmIds,
								ScheduleEntry scheduleEntry, boolean hasSchedule,
								boolean isUnmanagedTask) throws PermissionException, BranoviaException {
		RunAutomationTaskActivityCommand command = buildCommand(pgTask, filter, scheduleEntry, isUnmanagedTask);

		Activity userActivity = activityService.createActivity(true, vmIds, null, command);

		remediationPlanExecutionService.createRemediationPlanExecutionContext(
				userActivity, hasSchedule ? PgTaskType.USER_SCHEDULED : PgTaskType.USER, null, null, null);
	}

	/**
	 * Nothing is created here: the returned command carries a consumer that runs once for each
	 * agent task item it is handed. Each call creates that item's automation task activity and
	 * registers a result listener under the item's id.
	 */
	@Transactional
	@PermitAll
	@Override
	public RunAutomationTaskActivityCommand buildCommand(AutomationTask pgTask, Filter filter,
								 ScheduleEntry scheduleEntry, boolean isUnmanaged) {
		Consumer<AgentTaskItem> createAutomationTaskActivity = agentTaskItem -> {
			// With a schedule entry, the item is set to SCHEDULED before its activity is created.
			if (scheduleEntry != null) {
				agentTaskItem.setStatus(AgentTaskItemStatus.SCHEDULED);
			}

			create(new AutomationTaskActivity()
					.setTask(pgTask)
					.setAgentTaskItem(agentTaskItem)
					.setScheduleEntry(scheduleEntry)
					.setUnmanagedTask(isUnmanaged));

			// One event object is built per item and is filled in by whichever listener fires:
			// success is true for file output and false on failure.
			TaskRunEndEvent endEvent = new TaskRunEndEvent()
					.setTaskId(pgTask.getId())
					.setTaskName(pgTask.getName());
			TaskResultListener resultListener = new TaskResultListener()
					.setOnFileOutput((agentTaskItemId, output) -> applicationEventPublisher.publishEvent(
							endEvent.setAgentTaskItemId(agentTaskItemId).setOutput(output).setSuccess(true)))
					.setOnFail((agentTaskItemId, output) -> applicationEventPublisher.publishEvent(
							endEvent.setAgentTaskItemId(agentTaskItemId).setOutput(output).setSuccess(false)));
			automationTaskCallbackService.addListener(agentTaskItem.getId(), resultListener);
		};

		// The action comes from getTaskAction, so CMD tasks run their own execution command.
		return new RunAutomationTaskActivityCommand(filter, getTaskAction(pgTask), createAutomationTaskActivity);
	}

	/**
	 * Returns the most recent matching activity, ordered by the item's start date descending, for
	 * the task and endpoint whose item status is in the given list, or null if none matches.
	 */
	@Override
	@PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
	@Transactional
	public AutomationTaskActivity findByAutomationTaskAndVmAndStatuses(
			Long taskId, Long endpointId, List<AgentTaskItemStatus> statuses) {
		return repository.findFirstByTask_IdAndAgentTaskItem_Vm_IdAndAgentTaskItem_StatusInOrderByAgentTaskItem_StartDateDesc(
				taskId, endpointId, statuses);
	}

	/**
	 * For CMD tasks the execution command must be the exact name of an AgentTaskAction constant;
	 * otherwise valueOf throws IllegalArgumentException, or NullPointerException if the command is
	 * null.
	 */
	private AgentTaskAction getTaskAction(AutomationTask activityTask) {
		return AutomationTaskType.CMD == activityTask.getType() ?
				AgentTaskAction.valueOf(activityTask.getExecutionCommand()) :
				AgentTaskAction.RUN_AUTOMATION_TASK;
	}
}
