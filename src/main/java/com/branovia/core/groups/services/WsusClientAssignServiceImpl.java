/*
 * Queues endpoints for WSUS group assign or remove work. On each bulk-run iteration it runs a
 * PowerShell automation task per picked endpoint, with that endpoint's pending group operations
 * attached as a JSON data file. invokeNextIteration gives BulkTaskRunnerService a property-based
 * configuration, sendWsusAssignCommandToEndpoint as the per-endpoint action and the repository as
 * the task store. Per endpoint, the first not-active WsusGroupActivity supplies the data file.
 * Once the task item exists, registerTaskItem writes its ID back onto that activity. reportTaskEnd
 * and removeEndpointIfFinished update or remove the queued entry as results arrive.
 */
package com.branovia.core.groups.services;

import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.bulkrun.services.BulkRunConfiguration;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.core.groups.repositories.WsusClientAssignRepository;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of WSUS client assignment to the WSUS groups service.
 */
@Service
public class WsusClientAssignServiceImpl implements WsusClientAssignService
{
    private static final Logger log = LoggerFactory.getLogger(WsusClientAssignServiceImpl.class);

    /**
     * Used both to look up the built-in task and to fill all four text fields of a newly created
     * one.
     */
    private static final String CLIENT_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME = "Client Assign or Remove Endpoint to/from WSUS Group";
    private static final String CLIENT_GROUP_OPERATIONS_SCRIPT_FILE_NAME = "client-wsus-group-ops.ps1";

    private static final String GROUP_ACTION_PARAM = "Action";
    private static final String GROUP_UID_PARAM = "GroupName";
    private static final String EXECUTION_COMMAND = "./@file @Action @GroupName";

    /**
     * Cached after the first successful lookup or creation. Each send overwrites its data file
     * before running it.
     */
    AutomationTask clientWsusGroupTask;

    @Autowired
    private WsusClientAssignRepository repository;
    @Autowired
    private BulkTaskRunnerService taskRunner;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private AutomationTaskHelper automationTaskHelper;
    @Autowired
    private RemediationPlanExecutionService remediationPlanExecutionService;
    @Autowired
    private WsusGroupActivityService activityService;

    /**
     * Stays null until setTaskResultListener is called, and is then passed to every task run.
     */
    private TaskResultListener taskResultListener;

    @Value("${bulkrun.wsus-assign.tasks.limit:20}")
    private int tasksLimit;
    @Value("${bulkrun.wsus-assign.run-failed-after.mins:10}")
    private int runFailedAfterMins;
    /**
     * Also the threshold that removeEndpointIfFinished passes to the repository deletion.
     */
    @Value("${bulkrun.wsus-assign.failed.iterations.max:5}")
    private int failedMaxIterations;

    @Override
    public void setTaskResultListener(TaskResultListener taskResultListener)
    {
        this.taskResultListener = taskResultListener;
    }

    @Override
    @Transactional
    @PermitAll
    public void invokeNextIteration()
    {
        // Builds the WSUS_ASSIGN settings with tasksLimit as the maximum to run. The runner calls
        // sendWsusAssignCommandToEndpoint for each endpoint it selects.
        final BulkRunConfiguration configuration = new BulkRunConfiguration()
                .setMaxToRun(tasksLimit).setRunFailedAfterMins(runFailedAfterMins)
                .setEnablePeriodicalRun(false).setMaxIterations(failedMaxIterations)
                .setType(BulkRunType.WSUS_ASSIGN);

        taskRunner.triggerRun(configuration, this::sendWsusAssignCommandToEndpoint, repository);
    }

    @Override
    @Transactional
    @PermitAll
    public Set<Long> submitEndpoints(Collection<Long> ids)
    {
        // Null or empty input returns an empty set without touching the repository. Otherwise the
        // repository's returned ID set is passed through.
        if (ids == null || ids.isEmpty())
            return Collections.emptySet();

        return repository.initTasksWithEndpointIds(ids);
    }

    @Override
    @Transactional
    @PermitAll
    public int removeEndpointIfFinished(Long id)
    {
        if (id == null)
            return 0;

        // Whether the entry is deleted depends on the repository's success or iteration check
        // against failedMaxIterations. Returns the repository's count, or 0 for a null ID.
        return repository.deleteEndpointByIdAndSuccessOrIterations(id, failedMaxIterations);
    }

    @Override
    public void reportTaskEnd(Long endpointServerId, boolean success)
    {
        if (endpointServerId == null)
            return;

        // Records the end time and outcome on this endpoint's WSUS_ASSIGN run entry. Null IDs are
        // ignored.
        taskRunner.setTaskEndTimeForEndpoint(endpointServerId, BulkRunType.WSUS_ASSIGN, success);
    }

    private void sendWsusAssignCommandToEndpoint(Long endpointId)
    {
        final EndpointServer endpointServer = endpointServerService.readNotSecured(endpointId);
        if (endpointServer == null)
        {
            log.error("Endpoint not found by ID: {}", endpointId);
            return;
        }

        // Passing null as the callback fetches only the list. registerTaskItem repeats this read
        // with an update callback.
        final List<WsusGroupActivity> operations = activityService.readNotActiveByEndpointIdFromOldestAndUpdate(endpointId, null);
        // With no activities there is nothing to send, and reportQuantityMismatchAndClean has
        // already deleted the endpoint's queued entry.
        if(reportQuantityMismatchAndClean(endpointId, operations) == 0)
            return;

        // Only the first activity's operations text is sent, named computer-ops.json.
        final DataFile dataFile = new DataFile().setName("computer-ops.json").setContent(operations.get(0).getOperations());
        runScriptForClientGroupOperations(endpointServer, dataFile);
    }

    private int reportQuantityMismatchAndClean(Long endpointId, List<WsusGroupActivity> operations)
    {
        final int size = operations.size();
        if (size == 0)
        {
            log.error("Operations are not found for endpoint ID: {}", endpointId);

            // Uses the same deletion as removeEndpointIfFinished, but with an iteration limit of
            // 0.
            repository.deleteEndpointByIdAndSuccessOrIterations(endpointId, 0);
        }
        else if(size > 1)
            log.error("More then one operations ({}) found for an endpoint ID: {}\nActivating only the latest operation.",
                      size, endpointId);

        // Returns the count so callers can stop on 0. A count above 1 is only logged, and callers
        // go on with the first element.
        return size;
    }

    private void runScriptForClientGroupOperations(EndpointServer endpointServer, DataFile dataFile)
    {
        // Looks up the built-in task only while the field is empty, and creates it only if that
        // lookup also returns null.
        if (clientWsusGroupTask == null)
            clientWsusGroupTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
                    CLIENT_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME,
                    CLIENT_GROUP_OPERATIONS_SCRIPT_FILE_NAME);

        if (clientWsusGroupTask == null)
            clientWsusGroupTask = createClientGroupOperationsTask();

        // The shared task object receives this endpoint's data file right before the run, so the
        // file must be set on every call.
        clientWsusGroupTask.setDataFile(dataFile);

        // Runs the task for this single endpoint. The callback receives the created AgentTaskItem
        // so registerTaskItem can link it to the activity.
        final Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(
                clientWsusGroupTask, taskResultListener, Collections.singletonList(endpointServer.getId()), false, null,
                ati -> registerTaskItem(endpointServer.getId(), ati));

        // Registers the started activity under a SYSTEM remediation-plan execution context.
        remediationPlanExecutionService.createRemediationPlanExecutionContext(
                endpointActivity, PgTaskType.SYSTEM, null, null, null);
    }

    private void registerTaskItem(Long endpointId, AgentTaskItem ati)
    {
        // Re-reads the not-active activities and, inside the update callback, stores the task item
        // ID on the first one. An empty list is cleaned up exactly as in the send path.
        activityService.readNotActiveByEndpointIdFromOldestAndUpdate(endpointId, operations -> {
            if(reportQuantityMismatchAndClean(endpointId, operations) == 0)
                return;

            operations.get(0).setAssignTaskItemId(ati.getId());
        });
    }

    private AutomationTask createClientGroupOperationsTask()
    {
        final String scriptTaskName = CLIENT_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME;
        log.info("Create task for client WSUS groups operations");

        // Both parameters are required strings whose default value is "none".
        final List<AutomationScriptParameter> scriptParameters = Arrays.asList(
                new AutomationScriptParameter().setName(GROUP_ACTION_PARAM).setRequired(true).
                        setDescription("Client WSUS group operations").
                        setType("String").setValue("none"),
                new AutomationScriptParameter().setName(GROUP_UID_PARAM).setRequired(true).
                        setDescription("Group name").setType("String").setValue("none")
        );

        // Fills the first four text arguments with the same name and targets all Windows versions.
        // EXECUTION_COMMAND is then set on the returned task.
        return automationTaskHelper.createAutomationTask(
                scriptTaskName,
            scriptTaskName,
            scriptTaskName,
            scriptTaskName,
            CLIENT_GROUP_OPERATIONS_SCRIPT_FILE_NAME,
                    AutomationScriptType.PS1,
                    scriptParameters,
                Collections.singletonList(OsName.ALL_WINDOWS),
                false
        ).setExecutionCommand(EXECUTION_COMMAND);
    }
}
