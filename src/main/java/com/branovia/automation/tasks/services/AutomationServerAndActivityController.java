/*
 * Serves the automation REST endpoints under /experimental for servers and task activities.
 * Servers can be listed with per-state activity counters and hypermedia links. Tasks can be
 * started on endpoints picked by JSON queries, either one task or an ordered list, and the list
 * can run as one activity or as one activity per task, optionally on a one-shot schedule.
 * Activities can be rerun, cancelled and listed, and their output can be read or downloaded. Each
 * run path builds a Filter, resolves and scope-checks the endpoint ids, creates activities through
 * ActivityService, then records a remediation plan execution context for every activity it
 * created.
 */
package com.branovia.automation.tasks.services;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.branovia.automation.tasks.AutomationTaskActivityDto;
import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.dtos.AutomationActivityCancelDto;
import com.branovia.automation.tasks.dtos.AutomationOrderedTasksRunDto;
import com.branovia.automation.tasks.dtos.AutomationServerDto;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityDetailsDto;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.dtos.AutomationTaskRunDto;
import com.branovia.automation.tasks.dtos.ReadinessTaskActivityDetailsDto;
import com.branovia.automation.tasks.dtos.TaskRunResultDto;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.dtos.TagDto;
import com.branovia.core.tags.utils.TagConverter;
import com.branovia.dtos.PageDto;
import com.branovia.event.TaskRunEndEvent;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.RemediationPlanExecutionContextService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.RestUrlsBase;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.vmanage.server.rest.Entity;
import com.branovia.vmanage.server.rest.Link;
import com.branovia.vmanage.server.rest.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dependencies come partly from field injection and partly from setters; Spring fills both when it
 * creates the bean, so handlers use either kind without null checks.
 */
@RestController
@RequestMapping(value = "/experimental", produces = "application/json")
public class AutomationServerAndActivityController {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Paths are relative to the /experimental mapping; the ones holding {id} also serve as
	 * templates that getDetails and getActivityDetailsForEndpoint fill by plain text replacement
	 * to build self URLs.
	 */
	public static final String SERVERS_URL = "automation-servers";
	public static final String ACTIVITIES_URL = "automation-activities";
	public static final String RUN_ACTIVITY_URL = "automation-activities/run";
	public static final String RUN_TASK_ACTIVITY_URL = "automation-activities/run/task";
	public static final String CANCEL_ACTIVITY_URL = "automation-activities/cancel";
	public static final String RERUN_ACTIVITY_URL = "automation-activities/{id}/rerun";
	public static final String CANCEL_TASK_ACTIVITY_URL = "automation-activities/cancel/task";
	public static final String ACTIVITY_DETAILS_URL = "automation-activities/{id}/details";
	public static final String ACTIVITY_DETAILS_URL_BY_ENDPOINT_ID = "automation-activities/details";
	public static final String ACTIVITY_DETAILS_DOWNLOAD_URL = "automation-activities/{id}/details/download";

	/**
	 * Sort specs in field:direction form, applied only when the client sends no sort of its own.
	 */
	private static final String DEFAULT_SERVER_SORT = "name:asc";
	private static final String DEFAULT_ACTIVITY_SORT = "id:desc";

	/**
	 * JSON query templates whose %d is filled by String.format with a Long id; for example id 42
	 * gives {"id":{"$eq":42}}, which is then appended to a URL as the query parameter.
	 */
	private static final String ID_QUERY = "{\"id\":{\"$eq\":%d}}";
	private static final String SERVER_ID_QUERY = "{\"serverId\":{\"$eq\":%d}}";
	/**
	 * Per-server status groups behind the server links: completed means DONE or FAILED, pending
	 * means UNKNOWN, PENDING_APPROVAL or SCHEDULED, and running (below) means QUEUED.
	 */
	private static final String DONE_ON_SERVER_QRY =
			"{\"$and\":[{\"serverId\":{\"$eq\":%d}},{\"taskItemStatus\":{\"$in\":[\"DONE\",\"FAILED\"]}}]}";
	private static final String PENDING_ON_SERVER_QRY =
			"{\"$and\":[{\"serverId\":{\"$eq\":%d}},{\"taskItemStatus\":{\"$in\":[\"UNKNOWN\",\"PENDING_APPROVAL\",\"SCHEDULED\"]}}]}";
	/**
	 * Has no server clause, so as the default cancel filter it covers every UNKNOWN or QUEUED item
	 * that the caller's subQuery does not narrow.
	 */
	private static final String QUEUED_ACTIVITIES =
			"{\"$and\":[{\"taskItemStatus\":{\"$in\":[\"UNKNOWN\",\"QUEUED\"]}}]}";
	private static final String RUNNING_ON_SERVER_QRY =
			"{\"$and\":[{\"serverId\":{\"$eq\":%d}},{\"taskItemStatus\":{\"$eq\":\"QUEUED\"}}]}";
	/**
	 * The %d here is an epoch-millisecond bound, so only activities whose startTime is later than
	 * it match.
	 */
	private static final String SHOW_DAYS_BACK_QRY = "{\"startTime\":{\"$gt\":%d}}";
	private static final int MAX_OUTPUT_LEN = 500000;

	@Autowired
	private EndpointServerService endpointServerService;
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private PageConverter pageConverter;
	@Autowired
	private AutomationServerAndActivityConverter converter;
	@Autowired
	private TagConverter tagConverter;
	@Autowired
	private RestUtils restUtils;
	@Autowired
	private ActivityService activityService;
	@Autowired
	private AutomationTaskActivityService automationTaskActivityService;
	@Autowired
	private AutomationTaskService automationTaskService;
	@Autowired
	private AutomationTaskValidator taskValidator;
	@Autowired
	private ComputerComplianceService computerComplianceService;
	@Autowired
	private PgComputerReadService pgComputerReadService;
	@Autowired
	private RequireAttentionHelper requireAttentionHelper;
	@Autowired
	private RemediationPlanExecutionContextService executionContextService;
	@Autowired
	private RemediationPlanExecutionService remediationPlanExecutionService;
	@Autowired
	private ScheduleEntryService scheduleEntryService;
	@Autowired
	private TransactionalExecutor transactionalExecutor;
	private ScopeByServersUtil scopeByServersUtil;
	private AuthorizationService authorizationService;
	private AutomationTaskCallbackService automationTaskCallbackService;
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	@Autowired
	public void setScopeByServersUtil(ScopeByServersUtil serersUtil) {
		this.scopeByServersUtil = serersUtil;
	}

	@Autowired
	public void setApplicationEventPublisher(
			ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	@Autowired
	public void setAutomationTaskCallbackService(
			AutomationTaskCallbackService automationTaskCallbackService) {
		this.automationTaskCallbackService = automationTaskCallbackService;
	}

	/**
	 * Builds one page of endpoint servers: it applies the default sort, turns the query into a
	 * JsonQuery, adds the optional subQuery, searches, then lets the converter attach tags, links
	 * and activity counters to each row.
	 */
	@RequestMapping(value = SERVERS_URL, method = RequestMethod.GET)
	public PageDto<AutomationServerDto> readServerPage(
			PageRequestDto pageRequestDto,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(required = false) String subQuery) {

		if (pageRequestDto.getSort() == null) {
			pageRequestDto.setSort(DEFAULT_SERVER_SORT);
		}

		JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequestDto, query);
		// query falls back to "{}" when absent, but subQuery has no default, so it is added only
		// when the request sends one.
		if (subQuery != null) {
			jsonQuery.getFilter().addSubQueries(subQuery);
		}
		SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQuery);
		// Counters are fetched once per request, keyed by server id and then by activity state;
		// counters::get yields null for a server that has no activity in the window.
		Map<Long, Map<AutomationTaskActivityState, Integer>> counters =
				automationTaskActivityService.getCounters(AutomationTaskActivityService.SHOW_ACTIVITIES_FOR_DAYS_BACK);

		// Called by the converter once per server on the page, so each row costs its own tag read;
		// only the window requested with 0 and 1000 is converted.
		Function<Long, List<TagDto>> tagsSupplier = pgId -> endpointServerService.readTags(pgId, 0, 1000)
				.getResults()
				.stream()
				.map(tagConverter)
				.collect(Collectors.toList());
		// For server 7 the running-tasks href is the base path plus automation-activities?query=
		// followed by the RUNNING template filled with 7; the entity's own URL uses ID_QUERY the
		// same way.
		Function<Long, Entity> linksSupplier = id -> {
			List<Link> links = new ArrayList<>();
			links.add(new Link().setRel("running-tasks")
					.setHref(getUrlWithQuery(ACTIVITIES_URL, String.format(RUNNING_ON_SERVER_QRY, id))));
			links.add(new Link().setRel("completed-tasks")
					.setHref(getUrlWithQuery(ACTIVITIES_URL, String.format(DONE_ON_SERVER_QRY, id))));
			links.add(new Link().setRel("pending-tasks").setHref(getUrlWithQuery(ACTIVITIES_URL, String
					.format(PENDING_ON_SERVER_QRY, id))));
			return new Entity().setUrl(getUrlWithQuery(SERVERS_URL,
					String.format(ID_QUERY, id))).setLinks(links);
		};

		return pageConverter.toDto(searchResult,
				from -> converter.toDto(from, tagsSupplier, linksSupplier, counters::get)
		);
	}

	/**
	 * Runs one automation task on the endpoints matched by the request query. No require-attention
	 * wrapping is applied here and no scope check is made in this method. Every exception, checked
	 * or not, reaches the caller as an IllegalStateException.
	 */
	@RequestMapping(value = RUN_ACTIVITY_URL, method = RequestMethod.POST)
	public TaskRunResultDto runTask(@RequestBody AutomationTaskRunDto taskActionDto) {

		Activity userActivity;
		try {
			AutomationTask activityTask = getAutomationTask(taskActionDto.getTaskId());
			Filter filter = getFilter(taskActionDto.getQuery(), taskActionDto.getSubQuery(), false);
			// Handed to the command; for every AgentTaskItem it receives, it stores an activity
			// row linking the task to that item and registers a result listener for it.
			final Consumer<AgentTaskItem> createAutomationTaskActivity = (AgentTaskItem agentTaskItem) -> {
				automationTaskActivityService.create(new AutomationTaskActivity()
						.setTask(activityTask)
						.setAgentTaskItem(agentTaskItem));

				// One event object per agent task item; the callback that fires sets the item id,
				// output and success flag on it and then publishes it through the Spring event
				// publisher.
				TaskRunEndEvent endEvent = new TaskRunEndEvent()
						.setTaskId(activityTask.getId())
						.setTaskName(activityTask.getName());

				TaskResultListener resultListener = new TaskResultListener()
						.setOnFileOutput((agentTaskItemId, output) -> applicationEventPublisher.publishEvent(endEvent
								.setAgentTaskItemId(agentTaskItemId)
								.setOutput(output)
								.setSuccess(true)
						))
						.setOnFail((agentTaskItemId, output) -> applicationEventPublisher.publishEvent(endEvent
								.setAgentTaskItemId(agentTaskItemId)
								.setOutput(output)
								.setSuccess(false)
						));
				// The listener is keyed by the agent task item id, so the callback service can
				// route results for that item to it.
				automationTaskCallbackService.addListener(agentTaskItem.getId(), resultListener);
			};
			userActivity = activityService.createActivity(new
					RunAutomationTaskActivityCommand(filter, getTaskAction(activityTask), createAutomationTaskActivity));
			remediationPlanExecutionService
					.createRemediationPlanExecutionContext(userActivity, PgTaskType.USER, null, null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		// Always returns a one-element list, because this path creates exactly one activity.
		return new TaskRunResultDto().setTasks(Collections.singletonList(createTaskForActivity(userActivity)));
	}

	/**
	 * For CMD tasks the execution command text must exactly match an AgentTaskAction constant
	 * name, otherwise valueOf throws; every other task type runs as RUN_AUTOMATION_TASK.
	 */
	private AgentTaskAction getTaskAction(AutomationTask activityTask) {
		return AutomationTaskType.CMD == activityTask.getType() ?
				AgentTaskAction.valueOf(activityTask.getExecutionCommand()) :
				AgentTaskAction.RUN_AUTOMATION_TASK;
	}

	/**
	 * A null activity yields a Task with neither URL nor state, so callers still get a list entry.
	 */
	private Task createTaskForActivity(Activity activity) {
		Task t = new Task();
		if (activity != null) {
			t.setUrl(RestUrlsBase.makeUrl("/tasks/{taskId}", activity));
			t.setState("inprogress");
		}
		return t;
	}

	/**
	 * Runs an ordered list of tasks on the endpoints matched by the query, which is wrapped with
	 * require-attention conditions and limited to the caller's scope. Only PermissionException and
	 * BranoviaException are turned into IllegalStateException; runtime exceptions pass through
	 * unchanged.
	 */
	@RequestMapping(value = RUN_TASK_ACTIVITY_URL, method = RequestMethod.POST)
	public TaskRunResultDto runTaskActivity(@RequestBody AutomationOrderedTasksRunDto orderedTasksRunDto) {
		List<Activity> userActivityList;
		try {
			UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
			// A forbidden scope is rejected before any schedule, filter or activity is created.
			if (allUserEndpointsScope.isForbidden()) {
				throw new PermissionException(String.format(
						"RBAC: Access is denied. The scope of the user %s is not enough for operation 'runTaskActivity'",
						authorizationService.readLoggedInUser().getUsername()));
			}
			// A single taskId replaces whatever ordered list was sent, so both flows below see a
			// one-element list.
			if (orderedTasksRunDto.getTaskId() != null) {
				orderedTasksRunDto.setOrderedByPriorityTaskIds(Collections.singletonList(orderedTasksRunDto.getTaskId()));
			}
			// skipFailures gives every task its own activity; otherwise all tasks become commands
			// of one activity, kept in priority order.
			if (orderedTasksRunDto.isSkipFailures()) {
				userActivityList = runActivityPerEachTask(allUserEndpointsScope, orderedTasksRunDto);
			} else {
				userActivityList = runSingleActivityForAllTasks(allUserEndpointsScope, orderedTasksRunDto);
			}
		} catch (PermissionException | BranoviaException e) {
			throw new IllegalStateException(e);
		}
		return new TaskRunResultDto().setTasks(userActivityList.stream()
				.map(this::createTaskForActivity)
				.collect(Collectors.toList()));
	}

	/**
	 * The schedule entry, filter and endpoint ids are resolved once before the loop and shared by
	 * every task's command. An unknown task id throws inside the loop, after the activities for
	 * earlier ids have already been created.
	 */
	private List<Activity> runActivityPerEachTask(UserEndpointsScope allUserEndpointsScope,
														AutomationOrderedTasksRunDto tasksRunDto) throws PermissionException, BranoviaException {
		final boolean hasSchedule = hasSchedule(tasksRunDto);
		final ScheduleEntry scheduleEntry = getSchedule(tasksRunDto, hasSchedule);
		final Filter filter = createFilter(tasksRunDto.getQuery(), tasksRunDto.getSubQuery(), allUserEndpointsScope);
		final List<Long> vmIds = getAndVerifyEndpointIds(allUserEndpointsScope, filter);
		final List<Activity> activities = new LinkedList<>();
		for (final Long taskId : tasksRunDto.getOrderedByPriorityTaskIds()) {
			final AutomationTask pgTask = getAutomationTask(taskId);
			final RunAutomationTaskActivityCommand command = automationTaskActivityService.buildCommand(pgTask, filter, scheduleEntry, tasksRunDto.isUnmanagedTask());
			final Activity userActivity = activityService.createActivityByThisOrdered(true, vmIds, null, command);
			// Scheduled runs are tagged USER_SCHEDULED and immediate ones USER, so the execution
			// context shows how the run was started.
			remediationPlanExecutionService.createRemediationPlanExecutionContext(
					userActivity,
					hasSchedule ? PgTaskType.USER_SCHEDULED : PgTaskType.USER,
					null, null, null
			);
			activities.add(userActivity);
		}
		return activities;
	}

	/**
	 * Builds the run filter with require-attention conditions. A user who cannot view all servers
	 * is also limited to the computers mapped from their endpoint ids, unless the query text
	 * already contains computerId anywhere. For example, mapped ids {10, 11} add the subquery
	 * {"computerId":{"$in":[10, 11]}}, since a Set prints in brackets with comma-space separators.
	 */
	private Filter createFilter(String query, String subQuery, UserEndpointsScope allUserEndpointsScope) {
		final Filter filter = getFilter(query, subQuery, true);
		if (query != null && !allUserEndpointsScope.canViewAllServers() &&
			!query.contains("computerId")) {
			final Set<Long> pgComputerIds = pgComputerReadService
					.readIdsByEndpointServerIds(allUserEndpointsScope.getEpIds());
			filter.addSubQueries(String.format("{\"computerId\":{\"$in\":%s}}", pgComputerIds));
		}
		return filter;
	}

	/**
	 * Resolves the filter to endpoint ids and requires each of them to be inside the user's scope
	 * unless the user can view all servers; an empty result passes, because containsAll of an
	 * empty list is true.
	 */
	private List<Long> getAndVerifyEndpointIds(UserEndpointsScope allUserEndpointsScope, Filter filter) throws
			PermissionException {
		final List<Long> vmIds = computerComplianceService.returnEndpointIds(filter);
		if (!allUserEndpointsScope.canViewAllServers() && !allUserEndpointsScope.getEpIds()
				.containsAll(vmIds)) {
			throw new PermissionException(String.format(
					"RBAC: Access is denied. The scope of the user %s is not enough for operation 'runTaskActivity' " +
							"on the requested endpoints",
					authorizationService.readLoggedInUser().getUsername()));
		}
		return vmIds;
	}

	/**
	 * Creates a single activity holding one command per task, in the order of the ordered id list,
	 * and returns it as a one-element list.
	 */
	private List<Activity> runSingleActivityForAllTasks(UserEndpointsScope allUserEndpointsScope,
														AutomationOrderedTasksRunDto tasksRunDto) throws PermissionException, BranoviaException {
		final List<RunAutomationTaskActivityCommand> commands = new ArrayList<>();
		final boolean hasSchedule = hasSchedule(tasksRunDto);
		final ScheduleEntry scheduleEntry = getSchedule(tasksRunDto, hasSchedule);
		final Filter filter = createFilter(tasksRunDto.getQuery(), tasksRunDto.getSubQuery(), allUserEndpointsScope);
		final List<Long> vmIds = getAndVerifyEndpointIds(allUserEndpointsScope, filter);

		for (final Long taskId : tasksRunDto.getOrderedByPriorityTaskIds()) {
			final AutomationTask pgTask = getAutomationTask(taskId);
			final RunAutomationTaskActivityCommand command = automationTaskActivityService
					.buildCommand(pgTask, filter, scheduleEntry, tasksRunDto.isUnmanagedTask());
			commands.add(command);
		}

		// The array is sized from the id list, which has the same length as commands because the
		// loop adds exactly one command per id.
		final RunAutomationTaskActivityCommand[] orderedArray =
				commands.toArray(new RunAutomationTaskActivityCommand[tasksRunDto.getOrderedByPriorityTaskIds().size()]);
		final Activity userActivity = activityService.createActivityByThisOrdered(true, vmIds, null, orderedArray);
		remediationPlanExecutionService.createRemediationPlanExecutionContext(userActivity,
				hasSchedule ? PgTaskType.USER_SCHEDULED : PgTaskType.USER,
				null, null, null
		);
		return Collections.singletonList(userActivity);
	}

	/**
	 * The path id is a remediation plan execution context id, not an activity id. Everything runs
	 * in one transaction so the lazy chain from the context to its endpoint and task can be
	 * walked. The rerun targets only that one endpoint, with no filter and no schedule, and is
	 * always tagged USER even if the first run was scheduled.
	 */
	@PostMapping(RERUN_ACTIVITY_URL)
	@PreAuthorize("hasAuthority('RUN_TASK')")
	public void rerunActivity(@PathVariable Long id) {
		transactionalExecutor.execute(() -> {
			RemediationPlanExecutionContext executionContext = executionContextService.read(id);
			final Long vmId = executionContext.getAgentTaskItem().getEndpointServer().getId();
			final AutomationTask pgTask = executionContext.getAutomationTaskActivity().getTask();
			final boolean isUnmanaged = executionContext.getAutomationTaskActivity().getUnmanagedTask();
			final RunAutomationTaskActivityCommand command = automationTaskActivityService
					.buildCommand(pgTask, null, null, isUnmanaged);
			Activity activity = activityService.createActivity(true, List.of(vmId), null, command);
			remediationPlanExecutionService.createRemediationPlanExecutionContext(activity,
					PgTaskType.USER, null, null, null);
		});
	}


	/**
	 * Persists a new ONE_SHOT schedule entry only when hasSchedule is true. startTime is read as
	 * epoch milliseconds into a java.sql.Date, and the timezone is stored exactly as sent.
	 */
	private ScheduleEntry getSchedule(AutomationOrderedTasksRunDto taskRunDto, boolean hasSchedule) {
		return hasSchedule ? scheduleEntryService.create(new ScheduleEntry()
						.setType(ScheduleEntryType.ONE_SHOT)
						.setStartDate(new Date(taskRunDto.getStartTime()))
						.setTimezone(taskRunDto.getTimezone())) :
				null;
	}

	/**
	 * A start time alone is not enough: a missing or empty timezone makes the run immediate.
	 */
	private boolean hasSchedule(AutomationOrderedTasksRunDto taskRunDto) {
		return taskRunDto.getStartTime() != null && !Strings.isNullOrEmpty(taskRunDto.getTimezone());
	}

	/**
	 * Cancels activities selected by a query. An empty or missing query becomes "{}", and a
	 * subQuery is added only when it is non-empty. The request body is returned unchanged.
	 */
	@RequestMapping(value = CANCEL_ACTIVITY_URL, method = RequestMethod.POST)
	public AutomationActivityCancelDto cancelActivities(
			@RequestBody AutomationActivityCancelDto cancelDto) {
		String query = cancelDto.getQuery();
		if (Strings.isNullOrEmpty(query)) {
			query = "{}";
		}
		Filter filter = Strings.isNullOrEmpty(cancelDto.getSubQuery())
				? new Filter(query) : new Filter(query, cancelDto.getSubQuery());
		// This path passes false, an empty id list and the JsonQuery, so the service selects the
		// activities by query rather than by ids.
		automationTaskActivityService.cancelTasksForActivities(
				false, new LinkedList<>(), new JsonQuery(filter),
				Messages.message("cancelled.by.user")
		);
		return cancelDto;
	}

	/**
	 * Cancels agent task items found through their execution contexts and returns the request body
	 * unchanged.
	 */
	@RequestMapping(value = CANCEL_TASK_ACTIVITY_URL, method = RequestMethod.POST)
	public AutomationActivityCancelDto cancelTaskActivities(
			PageRequestDto pageRequestDto, @RequestBody AutomationActivityCancelDto cancelDto) {
		if (pageRequestDto.getSort() == null) {
			pageRequestDto.setSort(DEFAULT_ACTIVITY_SORT);
		}
		String query = cancelDto.getQuery();
		// A real query (non-empty and not "{}") is used alone and any subQuery is ignored;
		// otherwise QUEUED_ACTIVITIES is used, plus the subQuery when one is given. For example,
		// query "{}" with subQuery X searches QUEUED_ACTIVITIES and X.
		Filter filter = !Strings.isNullOrEmpty(query) && !query.equals("{}")
				? new Filter(query)
				: Strings.isNullOrEmpty(cancelDto.getSubQuery())
				? new Filter(QUEUED_ACTIVITIES)
				: new Filter(QUEUED_ACTIVITIES, cancelDto.getSubQuery());
		SearchResult<RemediationPlanExecutionContext> searchResult = executionContextService
				.search(createQueryFor(filter));
		List<Long> agentTaskIds = new LinkedList<>();
		// Contexts without an agent task item are skipped, so an empty id list can reach the
		// cancel call.
		for (RemediationPlanExecutionContext pgTaskDetails : searchResult.getResults()) {
			AgentTaskItem agentTaskItem = pgTaskDetails.getAgentTaskItem();
			if (agentTaskItem != null) {
				Long id = agentTaskItem.getId();
				agentTaskIds.add(id);
			}
		}
		// This path passes true and the collected ids with no query, the opposite of
		// cancelActivities.
		automationTaskActivityService.cancelTasksForActivities(
				true, agentTaskIds, null, Messages.message("cancelled.by.user")
		);
		return cancelDto;
	}

	/**
	 * Lists activities newest first by default, limited to those started within the last seven
	 * days. subQuery defaults to "{}" and is always added next to the time bound.
	 */
	@RequestMapping(value = ACTIVITIES_URL, method = RequestMethod.GET)
	public PageDto<AutomationTaskActivityDto> readActivitiesPage(PageRequestDto
																		 pageRequestDto, @RequestParam(defaultValue = "{}", required = false) String query,
																 @RequestParam(defaultValue = "{}", required = false) String subQuery) {
		if (pageRequestDto.getSort() == null) {
			pageRequestDto.setSort(DEFAULT_ACTIVITY_SORT);
		}
		JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequestDto, query);
		jsonQuery.getFilter().addSubQueries(String.format(SHOW_DAYS_BACK_QRY,
				calculateDaysBackTimeAsLong(7)), subQuery);
		SearchResult<AutomationTaskActivity> searchResult = automationTaskActivityService.search(jsonQuery);

		// The converter supplies ids as activity id at index 0, task id at index 1 and server id
		// at index 2; for example [5, 9, 3] links to server 3, task 9 and the details of activity
		// 5.
		Function<Long[], Entity> linksSupplier = ids -> {
			List<Link> links = new ArrayList<>();
			links.add(new Link().setRel("server")
					.setHref(getUrlWithQuery(SERVERS_URL, String.format(ID_QUERY, ids[2]))));
			links.add(new Link().setRel("task").setHref(getUrl("automation-tasks", "/" + ids[1] + "/")));
			links.add(new Link().setRel("details").setHref(getUrl(ACTIVITIES_URL, "/" + ids[0] + "/details")));
			return new Entity().setUrl(getUrlWithQuery(ACTIVITIES_URL,
					String.format(ID_QUERY, ids[0]))).setLinks(links);
		};

		return pageConverter.toDto(searchResult, from -> converter.toDto(from, linksSupplier));
	}

	/**
	 * Reads the stored output of an activity and lets the converter format it. replaceSpecialChars
	 * may be null and is passed on unchanged.
	 */
	@RequestMapping(value = ACTIVITY_DETAILS_URL, method = RequestMethod.GET)
	public AutomationTaskActivityDetailsDto getDetails(@PathVariable Long id,
													   @RequestParam(required = false) Boolean replaceSpecialChars) {
		String output = automationTaskActivityService.getOutputForActivity(id);
		AutomationTaskActivityDetailsDto detailsDto = converter.formatOutput(output, replaceSpecialChars);
		List<Link> links = new ArrayList<>();
		links.add(new Link().setRel("activities").setHref(getUrl(ACTIVITIES_URL, "")));
		links.add(new Link().setRel("activity")
				.setHref(getUrlWithQuery(ACTIVITIES_URL, String.format(ID_QUERY, id))));
		// The self URL is built by putting the id into the {id} template, for example
		// automation-activities/5/details.
		detailsDto.setUrl(getUrl(ACTIVITY_DETAILS_URL.replace("{id}", id.toString()), ""))
				.setLinks(links);
		return detailsDto;
	}

	/**
	 * Picks the readiness task that matches the endpoint's OS name and looks for its activity on
	 * that endpoint in DONE or FAILED state.
	 */
	@RequestMapping(value = ACTIVITY_DETAILS_URL_BY_ENDPOINT_ID, method = RequestMethod.GET)
	public ResponseEntity<ReadinessTaskActivityDetailsDto> getActivityDetailsForEndpoint(@RequestParam Long endpointId,
													   @RequestParam(required = false) Boolean replaceSpecialChars) {
		EndpointServer endpointServer = endpointServerService.findById(endpointId);
		AutomationTask automationTask = automationTaskService.getReadinessAutomationTask(endpointServer.getOsName());
		AutomationTaskActivity automationTaskActivity =
				automationTaskActivityService.findByAutomationTaskAndVmAndStatuses(
						automationTask.getId(), endpointServer.getId(),
						ImmutableList.of(AgentTaskItemStatus.DONE, AgentTaskItemStatus.FAILED));
		// When no finished activity exists, the DTO is built from the endpoint and the task
		// instead, and gets no details URL.
		ReadinessTaskActivityDetailsDto readinessTaskActivityDetailsDTO = automationTaskActivity != null ?
					converter.toDto(automationTaskActivity, replaceSpecialChars).setUrl(getUrl(ACTIVITY_DETAILS_URL
							.replace("{id}", automationTaskActivity.getId().toString()), "")):
					converter.toDto(endpointServer, automationTask);
		return new ResponseEntity<>(readinessTaskActivityDetailsDTO, HttpStatus.OK);
	}

	/**
	 * Streams activity output as a text attachment named activity_<id>_details.txt, so activity 5
	 * downloads as activity_5_details.txt.
	 */
	@RequestMapping(value = ACTIVITY_DETAILS_DOWNLOAD_URL, method = RequestMethod.GET)
	public void downloadDetails(@PathVariable Long id, HttpServletResponse resp) throws IOException {
		String output = automationTaskActivityService.getOutputForActivity(id);
		// A null output becomes an empty file instead of failing the download.
		if (output == null) {
			output = "";
			logger.debug("Empty output for activity for id {}", id);
		}
		resp.setContentType("application/x-download");
		resp.setHeader("Content-Disposition", "attachment; filename=activity_" + id + "_details.txt");
		OutputStream out = resp.getOutputStream();
		// getBytes uses the platform default charset, so the file encoding follows the server's
		// JVM settings.
		out.write(output.getBytes());
		out.flush();
	}

	/**
	 * Returns epoch milliseconds for now minus daysBack whole days; with 7 this is the lower
	 * startTime bound used by readActivitiesPage.
	 */
	private long calculateDaysBackTimeAsLong(int daysBack) {
		return Date.from(Instant.now().minus(daysBack, ChronoUnit.DAYS)).getTime();
	}

	private String getUrl(String url, String suffix) {
		return restUtils.getExperimentalRestBasePath() + url + suffix;
	}

	/**
	 * Plain concatenation: the query text goes into the URL exactly as given.
	 */
	private String getUrlWithQuery(String url, String query) {
		return restUtils.getExperimentalRestBasePath() + url +
				"?" +
				"query=" +
				query;
	}

	/**
	 * A missing task is turned by the validator into an error built from taskNotFoundMessage, so
	 * callers never receive null.
	 */
	private AutomationTask getAutomationTask(Long taskId) {
		return taskValidator.validateEntityNotNull(() -> automationTaskService.read(taskId, true),
				taskValidator::taskNotFoundMessage);
	}

	private Filter getFilter(String query, String subQuery, final boolean useRequreAttention) {
		// Optionally wraps the query with the require-attention conditions
		if (useRequreAttention) {
			query = requireAttentionHelper.buildRequireAttentionQuery(query);
		}
		// An empty subQuery is treated the same as a missing one and yields a single-query Filter.
		return Strings.isNullOrEmpty(subQuery) ? new Filter(query) : new Filter(query, subQuery);
	}

	/**
	 * Adds a taskItemStatus facet so the search result also carries per-status counts.
	 */
	private JsonQuery createQueryFor(Filter filter) {
		JsonQuery jsonQuery = new JsonQuery(filter);
		jsonQuery.addFacets("taskItemStatus");
		return jsonQuery;
	}
}
