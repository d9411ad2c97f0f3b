/*
 * Queues endpoints for a WSUS client sync. On each bulk-run iteration it runs a parameterless
 * PowerShell automation task on each endpoint that BulkTaskRunnerService picks.
 * invokeNextIteration passes a WSUS_COMMUNICATE configuration, sendWsusClientSyncCommandToEndpoint
 * as the per-endpoint action and the repository as the task store. After a task starts,
 * registerTaskItem stamps its agent task item ID on every not-active client-sync activity of that
 * endpoint. reportTaskEnd records outcomes, and findFailedByIterationCount tells whether an
 * endpoint has reached the configured iteration limit.
 */
package com.branovia.core.groups.services;

import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.services.BulkRunConfiguration;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.groups.repositories.WsusClientCommunicateRepository;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of WSUS client communication with WSUS servers service.
 */
@Service
public class WsusClientCommunicateServiceImpl implements WsusClientCommunicateService
{
    private static final Logger log = LoggerFactory.getLogger(WsusClientCommunicateServiceImpl.class);

    private static final String CLIENT_WSUS_SYNC_SCRIPT_AND_TASK_NAME = "WSUS client synchronization with WSUS server";
    private static final String CLIENT_WSUS_SYNC_SCRIPT_FILE_NAME = "ep-communicate-wsus.ps1";

    /**
     * Cached after the first successful lookup or creation and reused for every endpoint.
     */
    private AutomationTask clientWsusCommunicateTask;
    /**
     * Stays null until setTaskResultListener is called, and is then passed to every sync task run.
     */
    private TaskResultListener taskResultListener;

    @Autowired
    private WsusClientCommunicateRepository repository;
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

    @Value("${bulkrun.wsus-communicate.tasks.limit:20}")
    private int tasksLimit;
    @Value("${bulkrun.wsus-communicate.run-failed-after.mins:10}")
    private int runFailedAfterMins;
    /**
     * Also the threshold checked by findFailedByIterationCount.
     */
    @Value("${bulkrun.wsus-communicate.failed.iterations.max:5}")
    private int failedMaxIterations;

    @Override
    @Transactional
    @PermitAll
    public void invokeNextIteration()
    {
        // Same shape as the assign service's configuration but typed WSUS_COMMUNICATE, so the two
        // runs keep separate task entries.
        final BulkRunConfiguration configuration = new BulkRunConfiguration()
                .setMaxToRun(tasksLimit).setRunFailedAfterMins(runFailedAfterMins)
                .setEnablePeriodicalRun(false).setMaxIterations(failedMaxIterations)
                .setType(BulkRunType.WSUS_COMMUNICATE);

        taskRunner.triggerRun(configuration, this::sendWsusClientSyncCommandToEndpoint, repository);
    }

    @Override
    @Transactional
    @PermitAll
    public void submitEndpoints(Collection<Long> ids)
    {
        // IDs are passed to the repository as given, and nothing is returned to the caller.
        repository.initTasksWithEndpointIds(ids);
    }

    @Override
    public void reportTaskEnd(Long endpointServerId, boolean success)
    {
        if(endpointServerId == null)
            return;

        // Records the end time and outcome on this endpoint's WSUS_COMMUNICATE run entry. Null IDs
        // are ignored.
        taskRunner.setTaskEndTimeForEndpoint(endpointServerId, BulkRunType.WSUS_COMMUNICATE, success);
    }

    @Override
    public void setTaskResultListener(TaskResultListener syncResultListener)
    {
        this.taskResultListener = syncResultListener;
    }

    @Override
    public boolean findFailedByIterationCount(Long endpointId)
    {
        // Reads the first WSUS_COMMUNICATE run entry for the endpoint. With none, the iteration
        // counts as 0, so an endpoint that was never queued is reported as not failed.
        final int iteration = taskRunner.findByEndpointIds(Collections.singletonList(endpointId),
                BulkRunType.WSUS_COMMUNICATE).stream().
                findFirst().map(BulkRunTask::getIteration).orElse(0);

        // Example with the default limit of 5: iteration 5 or more returns true, and iteration 4
        // returns false.
        return iteration >= failedMaxIterations;
    }

    private void sendWsusClientSyncCommandToEndpoint(Long endpointId)
    {
        final EndpointServer endpointServer = endpointServerService.readNotSecured(endpointId);
        if (endpointServer == null)
        {
            log.error("Endpoint not found by ID: {}", endpointId);
            return;
        }

        // The sync task takes no per-endpoint data file, so only the endpoint itself is needed.
        runScriptForClientWsysSync(endpointServer);
    }

    private void runScriptForClientWsysSync(EndpointServer endpointServer)
    {
        // Looks up the built-in task only while the field is empty, and creates it only if that
        // lookup also returns null.
        if (clientWsusCommunicateTask == null)
            clientWsusCommunicateTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
                    CLIENT_WSUS_SYNC_SCRIPT_AND_TASK_NAME,
                    CLIENT_WSUS_SYNC_SCRIPT_FILE_NAME);

        if (clientWsusCommunicateTask == null)
            clientWsusCommunicateTask = createClientWsusCommunicateTask();

        // Runs the sync task for this single endpoint. The callback passes the created
        // AgentTaskItem to registerTaskItem.
        final Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(
                clientWsusCommunicateTask, taskResultListener, Collections.singletonList(endpointServer.getId()), false, null,
                ati -> registerTaskItem(endpointServer.getId(), ati));

        // Registers the started activity under a SYSTEM remediation-plan execution context.
        remediationPlanExecutionService.createRemediationPlanExecutionContext(
                endpointActivity, PgTaskType.SYSTEM, null, null, null);
    }

    private void registerTaskItem(Long endpointId, AgentTaskItem ati)
    {
        activityService.readClientSyncNotActiveByEndpointIdAndUpdate(endpointId, operations -> {
            // Every returned activity gets the task item ID, not just the first as in the assign
            // path.
            operations.forEach(o -> o.setSyncTaskItemId(ati.getId()));
        });
    }

    private AutomationTask createClientWsusCommunicateTask()
    {
        final String scriptTaskName = CLIENT_WSUS_SYNC_SCRIPT_AND_TASK_NAME;
        log.info("Create task for WSUS client sync with WSUS server");

        // Passes no parameter list and targets all Windows versions. Unlike the assign task, no
        // execution command is set on the result.
        return automationTaskHelper.createAutomationTask(
                scriptTaskName,
            scriptTaskName,
            scriptTaskName,
            scriptTaskName,
            CLIENT_WSUS_SYNC_SCRIPT_FILE_NAME,
                    AutomationScriptType.PS1,
                    null,
                Collections.singletonList(OsName.ALL_WINDOWS),
                false
        );
    }
}
