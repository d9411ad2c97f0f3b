/*
 * Service contract for automation task activities, which are tied to agent task items and looked
 * up by task and endpoint server. Callers create activities, including failed ones, find them by
 * agent task item id and record the exit code, message and output as they arrive. They can also
 * search, count or cancel activities. runTaskActivity starts a run against a filter or explicit
 * endpoint ids, buildCommand prepares the command object for a run, and the scheduling reads
 * report each task's next slot.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.dtos.AutomationTaskSchedulingDto;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.Pair;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface AutomationTaskActivityService {

    /**
     * Fixed look-back of seven days; as an interface field, it is implicitly public static final.
     */
    int SHOW_ACTIVITIES_FOR_DAYS_BACK = 7;

    AutomationTaskActivity create(AutomationTaskActivity entity);

    /**
     * Returns both the automation activity and the general Activity in a pair, so callers can use
     * either one.
     */
    Pair<AutomationTaskActivity, Activity> createFailedActivity(AutomationTask task, EndpointServer endpointServer, Long exitCode, String message);

    AutomationTaskActivity getActivityByAgentTaskItem(Long agentTaskItemId);

    AutomationTaskActivity getActivityByAgentTaskItemAndUpdateTransientData(Long agentTaskItemId);

    /**
     * The overload without cleanTransientData leaves the transient data in place.
     */
    AutomationTaskActivity getActivityByAgentTaskItemAndUpdateTransientData(Long agentTaskItemId, boolean cleanTransientData);

    /**
     * Both overloads find the activity by its agent task item, given either as the entity or as
     * its id, and record the exit code and message on it.
     */
    AutomationTaskActivity findByAgentTaskItemAndUpdate(AgentTaskItem agentTaskItem, Long exitCode, String message);

    AutomationTaskActivity findByAgentTaskItemAndUpdate(Long agentTaskItemId, Long exitCode, String message);

    void updateOutput(String output, Long agentTaskItemId);

    /**
     * The selection comes either from the explicit ids or, when taskItemIdsExists is not set, from the
     * query.
     */
    void cancelTasksForActivities(boolean taskItemIdsExists, List<Long> taskItemIds, JsonQuery query, String reason);

    SearchResult<AutomationTaskActivity> search(JsonQuery jsonQuery);

    /**
     * The outer key is a Long id and the inner map counts activities per
     * AutomationTaskActivityState, limited to the given number of past days.
     */
    Map<Long, Map<AutomationTaskActivityState, Integer>> getCounters(int executionHistoryPeriodDays);

    String getOutputForActivity(Long entityId);

    int countByTaskAndServerPendingOrActive(AutomationTask task, Long serverId);

    void setActivityFailedByAgentTaskItemId(Long agentTaskItemId, long exitCode);

    void updateActivityFailedExitCodeAndMessageByAgentTaskItemId(Long agentTaskItemId, long exitCode, String message);

    int countActiveByAutomationTask(AutomationTask task);

    List<AgentTaskItem> findByAutomationTaskAndVmAndStatuses(AutomationTask task, EndpointServer server, List<AgentTaskItemStatus> statuses);

    AutomationTaskActivity getActivityById(Long activityId);

    /**
     * Reads scheduling info for all tasks; the Optional variant comes back empty when nothing is
     * found for the given task.
     */
    List<AutomationTaskSchedulingDto> readTaskSchedulingInfo();
    Optional<AutomationTaskSchedulingDto> getSchedulingNextSlotStartById(Long taskId);

    /**
     * hasSchedule marks the run as scheduled rather than immediate. Throws
     * PermissionException when a check fails.
     */
    void runTaskActivity(AutomationTask task,
                         Filter filter,
                         List<Long> vmIds,
                         ScheduleEntry scheduleEntry,
                         boolean hasSchedule,
                         boolean isUnmanagedTask) throws PermissionException, BranoviaException;

    RunAutomationTaskActivityCommand buildCommand(AutomationTask task, Filter filter, ScheduleEntry scheduleEntry, boolean isUnmanaged);

    /**
     * Unlike the earlier method of the same name, this one takes ids and returns a single activity
     * instead of a list of agent task items.
     */
    AutomationTaskActivity findByAutomationTaskAndVmAndStatuses(Long taskEntityId, Long serverId, List<AgentTaskItemStatus> statuses);
}
