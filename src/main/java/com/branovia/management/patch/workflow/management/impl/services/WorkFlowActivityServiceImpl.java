/*
 * Builds activities that run a workflow's automation tasks on one endpoint server: pre-patching
 * tasks, patch installation, post-patching tasks, and a failed-installation record. For pre- and
 * post-patching, the run order is a comma-separated id string on the workflow, resolved against
 * the workflow's task set. Every task becomes a RunAutomationTaskActivityCommand filtered to the
 * server id, with a callback that records an AutomationTaskActivity and sets the item's start
 * deadline from the maintenance window. The install task is the workflow's own action, or else a
 * built-in script chosen by OS and discovery source, with parameters filled from the window times,
 * the local address and a property. If activityService fails to build the activity, the error is
 * logged and null is returned.
 */
package com.branovia.management.patch.workflow.management.impl.services;

import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowPgComputerState;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowActivityService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.utils.network.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link WorkFlowActivityService}
 */
@Service
public final class WorkFlowActivityServiceImpl implements WorkFlowActivityService {

    private static final Logger logger = LoggerFactory.getLogger(WorkFlowActivityServiceImpl.class);

    @Autowired
    private ActivityService activityService;

    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;

    @Autowired
    private MongoStyleQueryUtil queryUtil;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private AutomationTaskHelper taskHelper;

    @Autowired
    private PgComputerService computerService;

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    public Activity createPrePatchingWorkFlowExecutionOnEndpointActivity(WorkFlow workFlow, Long serverId) {
        // Validate.notNull throws NullPointerException with this message. serverId itself is not
        // checked here.
        Validate.notNull(workFlow, "Workflow cannot be null");

        List<ActivityCommand> workFlowCommands = new ArrayList<>();
        // Tasks are indexed by id so the order string can look them up. Collectors.toMap throws
        // IllegalStateException if two tasks share an id.
        Map<Long, AutomationTask> prePatchingTasks =
                workFlow.getPrePatchingTasks().stream().collect(Collectors.toMap(AutomationTask::getId, Function.identity()));
        // Example: order "12,7" yields the command for task 12 and then the one for task 7. An
        // empty order string splits to one empty entry, which Long.valueOf rejects with
        // NumberFormatException. That happens outside the try below, so it propagates to the
        // caller.
        String[] prePatchingIds = workFlow.getPrePatchingTasksOrder().split(",");
        for (String id : prePatchingIds) {
            ActivityCommand taskCommand = createAutomationTaskActivity(prePatchingTasks.get(Long.valueOf(id)), serverId);
            workFlowCommands.add(taskCommand);
        }
        try {
            // Commands are passed in workflow order. Only the pre-patching activity is flagged to
            // abort on failure; the install and post-patching activities are not.
            Activity activityByThisOrdered = activityService.createActivityByThisOrdered(workFlowCommands.toArray(new ActivityCommand[0]));
            activityByThisOrdered.setAbortOnFailure(Boolean.TRUE);
            return activityByThisOrdered;
        } catch (Exception e) {
            logger.error("Cannot execute createPrePatchingWorkFlowExecutionOnEndpointActivity", e);
        }
        return null;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    public Activity createPatchingWorkFlowExecutionOnEndpointActivity(WorkFlow workFlow,
            WorkFlowPgComputerState pgComputerState, MaintenanceWindowsCheckResponse maintenanceWindow,
            DataFile patchesToInstall) {
        Validate.notNull(workFlow, "Workflow cannot be null");

        // getTime() values are passed on as decimal strings that become the window parameters of
        // the install script. maintenanceWindow must be non-null.
        long beginTime = maintenanceWindow.getBeginExecutionTime().getTime();
        long endTime = maintenanceWindow.getLastSafeExecutionTime().getTime();
        ActivityCommand action = createInstallPatchActivity(workFlow, pgComputerState,
                Long.toString(beginTime), Long.toString(endTime), patchesToInstall);
        try {
            // The install activity holds exactly one command.
            return activityService.createActivityByThisOrdered(new ActivityCommand[] {action});
        } catch (Exception e) {
            logger.error("Cannot execute createPatchingWorkFlowExecutionOnEndpointActivity", e);
        }
        return null;
    }

    /**
     * @param planId, the id of remediation plan, it is expected to not be <code>null</code>
     * @param workFlow, which contains the executable branch, expected to not be <code>null</code>
     * @param serverId, the id of endpoint server, expected to not be <code>null</code>
     */
    @Transactional
    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    public Activity createPostPatchingWorkFlowExecutionOnEndpointActivity(Long planId, WorkFlow workFlow, Long serverId) {
        Validate.notNull(workFlow, "Workflow cannot be null");

        List<ActivityCommand> workFlowCommands = new ArrayList<>();
        Map<Long, AutomationTask> postPatchingTasks =
                workFlow.getPostPatchingTasks().stream().collect(Collectors.toMap(AutomationTask::getId, Function.identity()));
        String[] postPatchingIds = workFlow.getPostPatchingTasksOrder().split(",");
        for (String id : postPatchingIds) {
            AutomationTask task = postPatchingTasks.get(Long.valueOf(id));
            // Only CMD-type tasks receive the plan id. It is set on the workflow's own task object
            // before the command is built.
            if (AutomationTaskType.CMD == task.getType()) {
                task.setRemediationPlanId(planId);
            }
            ActivityCommand taskCommand = createAutomationTaskActivity(task, serverId);
            workFlowCommands.add(taskCommand);
        }
        try {
            return activityService.createActivityByThisOrdered(workFlowCommands.toArray(new ActivityCommand[0]));
        } catch (Exception e) {
            logger.error("Cannot execute createPostPatchingWorkFlowExecutionOnEndpointActivity", e);
        }
        return null;
    }

    /**
     * 
     * @param workFlow, cannot be <code>null</code>
     * @param pgComputerState, cannot be <code>null</code>
     * @param exitCode, the failure exit code
     * @param message, the failure message
     */
    @Transactional
    @PermitAll
    @Override
    public Activity createFailedPatchingActivity(WorkFlow workFlow, WorkFlowPgComputerState pgComputerState, long exitCode,
            String message) {
        // No installation runs here, so the window times are "0" and no data file is attached; the
        // task exists only to describe the failure. The getSec() value of the service result is
        // what the caller receives.
        AutomationTask installPatchesTask = createPatchInstallationTask(workFlow, pgComputerState, "0", "0", null);
        return automationTaskActivityService.createFailedActivity(installPatchesTask,
                pgComputerState.getEndpointServer(), exitCode, message).getSec();
    }

    // **************//
    // Private //
    // **************//
    private ActivityCommand createAutomationTaskActivity(AutomationTask task, Long serverId) {
        // The consumer is passed to the command and, for each AgentTaskItem it receives, persists
        // an AutomationTaskActivity linking the task and the item. It then sets the item's
        // startUntil from each computer on that endpoint server. With several computers the last
        // one wins, and a computer without a window sets null.
        Consumer<AgentTaskItem> createAutomationTaskActivity = agentTaskItem -> {
            automationTaskActivityService.create(new AutomationTaskActivity().setTask(task)
                    .setAgentTaskItem(agentTaskItem));
            computerService.readByEndpointServer(agentTaskItem.getEndpointServer())
                    .forEach(computer -> {
                        MaintenanceWindow mw = computer.getMaintenanceWindow();
                            agentTaskItem.setStartUntil(mw == null ? null : mw.getNextTimeSlotEnd());
                    });
        };
        // The filter matches only the server whose id equals serverId.
        Filter filter = new Filter(queryUtil.eq("id", serverId));
        // For CMD tasks the execution command must be the exact name of an AgentTaskAction
        // constant. Every other task type runs as RUN_AUTOMATION_TASK.
        AgentTaskAction taskAction = AutomationTaskType.CMD == task.getType()
                ? AgentTaskAction.valueOf(task.getExecutionCommand())
                : AgentTaskAction.RUN_AUTOMATION_TASK;
        return new RunAutomationTaskActivityCommand(filter, taskAction, createAutomationTaskActivity);
    }

    /**
     * @param workFlow, which denotes the patching workflow, expected to be not <code>null</code>
     * @param pgComputerState, expected to be not <code>null</code>
     * @param startTime, the value denotes how much passed milliseconds since 01.01.1970 till the
     *            beginning time of maintenance window
     * @param endTime, the value denotes how much passed milliseconds since 01.01.1970 till the end
     *            time of maintenance window
     */
    private ActivityCommand createInstallPatchActivity(WorkFlow workFlow, WorkFlowPgComputerState pgComputerState,
            String startTime, String endTime, DataFile patchesToInstall) {
        // The target server id comes from the endpoint server held in pgComputerState.
        AutomationTask installPatchesTask = createPatchInstallationTask(workFlow, pgComputerState, startTime, endTime, patchesToInstall);
        return createAutomationTaskActivity(installPatchesTask, pgComputerState.getEndpointServer().getId());
    }

    private AutomationTask createPatchInstallationTask(WorkFlow workFlow, WorkFlowPgComputerState pgComputerState, String startTime,
            String endTime, DataFile patchesToInstall) {
        // The task comes from getAction, which prefers the workflow's own action over a built-in
        // script.
        AutomationTask installPatchesTask = getAction(workFlow, pgComputerState);
        installPatchesTask.setDataFile(patchesToInstall);

        // Only parameters with a recognised name receive a value, so paramValues can be shorter
        // than the script's parameter list.
        List<AutomationScriptParameter> scriptParams = installPatchesTask.getScript().getParameters();
        List<AutomationTaskParameterValue> paramValues = new ArrayList<>(scriptParams.size());

        for (AutomationScriptParameter scriptParameter : scriptParams) {
            String value = null;
            switch (scriptParameter.getName()) {
                // Case labels must match the script's parameter names exactly as spelled.
                case "maintenenceStart":
                    value = startTime;
                    break;
                case "maintenanceEnd":
                    value = endTime;
                    break;
                case "coreServerIp":
                    // The empty-string default means a failed address lookup still sends the
                    // coreServerIp parameter, just empty.
                    value = "";
                    try {
                        value = NetUtils.getLocalInetAddress().getHostAddress();
                    } catch (Exception e) {
                        logger.error("Failed to set core server IP to patch task");
                    }
                    break;
                case "bulkInstallEnabled":
                    // Sent as "true" or "false" from the bulk-install property.
                    value = Boolean.toString(branoviaProperties.isBulkInstallLinuxEnabled());
                default:
                    break;
            }

            if (value != null) {
                // Each value is attached to a copy of the script parameter, not to the script's
                // own parameter object.
                paramValues.add(new AutomationTaskParameterValue().setValue(value).setParameter(scriptParameter.getCopy()));
            }
        }
        // The values are set as transient parameters on the task.
        installPatchesTask.setTransientParameters(paramValues);
        return installPatchesTask;
    }

    private AutomationTask getAction(WorkFlow workFlow, WorkFlowPgComputerState pgComputerState) {
        // A workflow with its own action skips the script lookup entirely.
        AutomationTask action = workFlow.getAction();
        if (action == null) {
            String scriptFileName = null;
            OsName osName = pgComputerState.getOsName();
            // Unix systems pick Ubuntu, then Debian, else the generic Linux script. Windows is
            // recognised by ALL_WINDOWS in the OS hierarchy. Example: a Windows computer whose
            // discovery source is WSUS gets the WSUS script, while one with no discovery source
            // gets the plain Windows script. Any other OS resolves no script.
            if (osName.isUnixSystem()) {
                if (osName.isOfOsType(OsName.LINUX_UBUNTU)) {
                    scriptFileName = branoviaProperties.getInstallPatchesUbuntuScriptFileName();
                } else if (osName.isOfOsType(OsName.LINUX_DEBIAN)) {
                    scriptFileName = branoviaProperties.getInstallPatchesDebianScriptFileName();
                } else {
                    scriptFileName = branoviaProperties.getInstallPatchesLinuxScriptFileName();
                }
            } else if (osName.getHierarchyToRoot().contains(OsName.ALL_WINDOWS)) {

                if (pgComputerState.getDiscoverySource() != null
                        && DiscoverySourceType.WSUS == pgComputerState.getDiscoverySource().getType()) {
                    scriptFileName = branoviaProperties.getInstallPatchesWsusWindowsScriptFileName();
                } else {
                    scriptFileName = branoviaProperties.getInstallPatchesWindowsScriptFileName();
                }
            }
            if (scriptFileName != null) {
                logger.info("For PgComputer {} resolved script with file name {}", pgComputerState.getEndpointServer().getName(),
                        scriptFileName);
                // The built-in task is looked up by this fixed task name together with the
                // resolved script file name.
                action = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile("execute patch installation for single computer",
                        scriptFileName);
            }

            // When no task is resolved, null is returned after logging.
            if (action == null) {
                logger.error("For PgComputer {} automation task was not resolved, because of missing script file name",
                        pgComputerState.getEndpointServer().getName());
            }
        }
        return action;
    }
}
