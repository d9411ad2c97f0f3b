/*
 * Declares operations to create activities from commands or task items and to read, update,
 * terminate, count and search agent tasks and their items. Creation methods return an Activity,
 * and most of them declare PermissionException or BranoviaException, which callers must catch or
 * propagate. Status changes are keyed by a task or item id or by the entity itself. Several
 * lookups take a JsonQuery filter, and counts and column facets also take the target entity class.
 */
package com.branovia.core.activities.services;

import com.branovia.core.activities.dtos.ActivityAgentTaskDto;
import com.branovia.core.agents.entities.Agent;
import com.branovia.dtos.PageDto;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskFailureReasonCounter;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ActivityService {

	/**
	 * Callers must handle PermissionException and BranoviaException; commands may be passed as an
	 * array or as separate arguments, including none.
	 */
	Activity createActivityByThisOrdered(ActivityCommand... commands) throws PermissionException, BranoviaException;

	/**
	 * Overload that puts a stop-on-failure flag, a list of Long ids and a name ahead of the
	 * varargs commands.
	 */
	Activity createActivityByThisOrdered(boolean stopOnFailure, List<Long> ids, String name, ActivityCommand... commands)
			throws PermissionException, BranoviaException;

	/**
	 * Unlike the other creators, takes an AgentTaskAction with AgentTaskItem varargs and declares
	 * no checked exception, so callers need no try block.
	 */
	Activity create(AgentTaskAction action, AgentTaskItem... commands);

	/**
	 * Has the same parameter list and checked exceptions as createActivityByThisOrdered at the
	 * overload above; only the method name tells them apart.
	 */
	Activity createActivity(boolean stopOnFailure, List<Long> ids, String name, ActivityCommand... ordersForActivity)
			throws PermissionException, BranoviaException;

	/**
	 * The varargs may be empty, so a call with no arguments compiles.
	 */
	Activity createActivity(ActivityCommand... ordersForActivity) throws PermissionException, BranoviaException;

	void removeInstallationBackendAndGroups(EndpointServer vm, Agent agent);

	/**
	 * Declares only PermissionException, not BranoviaException.
	 */
	Activity createActivity(String name, Collection<MachineId> machineIds) throws PermissionException;

	/**
	 * The limit is a plain int here rather than a Pageable.
	 */
	List<AgentTaskItem> getAgentTaskItems(int howMany);

	/**
	 * Takes the task by its boxed Long id, while setAgentTaskStatus takes the AgentTask entity
	 * itself.
	 */
	void updateAgentTask(Long agentTaskID, AgentTaskStatus statusCompleted);

	void updateBackendGroups(EndpointServer vm, Agent agent, AgentPackage pkg);

	void updateInstallationBackendAndGroups(EndpointServer vm, Agent agent, AgentPackage pkg);

	Activity getActivity(Long activityId);

	void setAgentTaskStatus(AgentTask agentTask, AgentTaskStatus status);

	/**
	 * Takes a primitive long item id plus the server, unlike the boxed-id item updates further
	 * down.
	 */
	void updateAgentTaskItemStatus(long agentTaskItemId, EndpointServer server, AgentTaskItemStatus status,
			String errorMessage);

	List<AgentTask> getAllRunningTasks();

	List<AgentTask> getAgentTasksByCurrentUser(AgentTaskStatus status);

	/**
	 * Returns a boolean and declares ElementNotFoundException. updateTaskByItemId takes the same
	 * arguments but returns nothing.
	 */
	boolean updateAgentTaskItemStatusAndRemoveFromDependeeList(Long agentTaskItemId, MachineId machineId, String agent,
			String arch, AgentTaskItemStatus status, String errorMessage, AgentTaskItemFailureReason errorCode)
			throws ElementNotFoundException;

	void updateTaskByItemId(Long id, MachineId machineId, String agent, String arch, AgentTaskItemStatus status,
			String errorMessage, AgentTaskItemFailureReason errorCode) throws ElementNotFoundException;

	/**
	 * Selects items by task id and returns a boolean outcome. terminateAgentTaskItems selects them
	 * by an id list instead, and terminateNonProcessedAgentTaskItemsByQuery selects them by a
	 * JsonQuery.
	 */
	boolean terminateNonProcessedAgentTaskItems(Long agentTaskId, String message, AgentTaskItemStatus status);

	Activity getActivityByTaskId(Long taskId);

	List<AgentTaskItem> findNoneFinishedStartOrRemoveItemForServerAndAgent(EndpointServer vm, Agent agent);

	boolean isAgentOnServerRegisteredToABackend(EndpointServer vm, Agent agent);

	List<AgentTask> getAllAgentTasksWhichDidntCompleteYet();

	List<AgentTask> getAgentTasksByFilter(JsonQuery query);

	List<AgentTaskItem> getAgentTaskItemsByFilter(JsonQuery query);

	/**
	 * Keys each failure reason to its counter for one task, so a caller can look up a reason
	 * directly.
	 */
	Map<AgentTaskItemFailureReason, AgentTaskFailureReasonCounter> getAgentTaskFailureReasonCounter(
			AgentTask agentTask);

	/**
	 * Because entityClass is a Class<?>, the same query form can count any entity type; the result
	 * is a boxed Long.
	 */
	Long getTotalCountByFilter(JsonQuery query, Class<?> entityClass);

	/**
	 * Builds facets for the named columns from the same query and entity-class pair that
	 * getTotalCountByFilter takes.
	 */
	List<ColumnFacet> getColumnFacetList(JsonQuery query, List<String> columns, Class<?> entityClass);

	void terminateAgentTaskItems(List<Long> ids, String reason, AgentTaskItemStatus agentTaskItemStatus);

	/**
	 * 
	 * Complete the Parent Agent Task
	 * 
	 * @param id
	 * @param status
	 */

	void updateCompletedOrFailedAgentTask(Long id, AgentTaskStatus status);

	/**
	 * Declares ElementNotFoundException alongside its boolean result, so callers handle both
	 * outcomes.
	 */
	boolean verifyAgentRegistration(EndpointVagent vmAgent) throws ElementNotFoundException;

	/**
	 * Takes an int limit and returns an int.
	 */
	int deleteByLimit(int limit);

	List<AgentTask> readNotCompletedAgentTasksByAgentTaskItemIds(List<Long> agentTaskItemIds);

	List<AgentTask> readByStatusesAndEndpoint(List<AgentTaskStatus> aTaskStatusList, EndpointServer endpointServer);

	AgentTaskItem getAgentTaskItemById(Long id);
	
	/**
	 * Terminate Non Processed Agent Task Item By Vm Filter with Message and Status
	 * @param filter filter
	 * @param message message
	 * @param status status
	 */
	void terminateNonProcessedAgentTaskItemsByQuery(JsonQuery filter, String message, AgentTaskItemStatus status);

	/**
	 * 
	 * Search For an AgentTask paginated result
	 * @param query
	 * @return Page of results paginated
	 * 
	 */
	PageDto<ActivityAgentTaskDto> searchAgentTasksPage(JsonQuery query);
}
