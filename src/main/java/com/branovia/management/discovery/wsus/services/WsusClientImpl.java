/*
 * Runs three WSUS PowerShell automation tasks against a discovery source's endpoint and passes
 * their parsed JSON output to consumers supplied by the caller. At bean creation each task is
 * looked up by script name and script file, created if it is absent, given a targetGroups script
 * parameter if it lacks one, and set to the configured watchdog timeout. Each fetch method checks
 * the endpoint, launches its task with a result listener and a watchdog, then registers the
 * activity as a SYSTEM remediation execution context. Output is parsed as the system user.
 * Failures are logged, written to the activity and passed to the optional error handler.
 */
package com.branovia.management.discovery.wsus.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.wsus.dtos.ComputersUpdate;
import com.branovia.management.discovery.wsus.dtos.PatchApprovalStatusAndSummaries;
import com.branovia.management.discovery.wsus.dtos.PgComputersAndGroups;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.services.exceptions.WsusGetGroupsAndComputersException;
import com.branovia.model.Activity;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.patchgovernance.WSUSTimeoutHandler;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.shared.BranoviaExitCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * With prototype scope, Spring builds a new instance for each injection, so the discovery source,
 * the error handler and the three task fields belong to one client only, and createOrInitTasks
 * runs once per instance.
 */
@Component
@Scope("prototype")
public class WsusClientImpl implements WsusClient {

    /**
     * Must be set through setDiscoverySource before any fetch method is called, because every
     * fetch method calls getEndpointServer on it without a null check.
     */
    private WsusDiscoverySource discoverySource;
    /**
     * Optional. While it is null, failures are only logged and no exception reaches the caller.
     */
    private Consumer<Exception> errorHandler = null;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationTaskHelper taskHelper;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;

    @Autowired
    private RemediationPlanExecutionService remediationPlanExecutionService;

    @Autowired
    private WSUSTimeoutHandler wsusTimeoutHandler;

    private AsyncContext asyncContext;

    @Autowired
    public void setAsyncContext(final AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    /**
     * The property value and the matching script name together form the lookup key in
     * createOrInitTasks. Changing a file name therefore makes startup look for, or create, a
     * different task.
     */
    @Value("${pg.wsus.fetch-groups-computers.script.file.name:wsus-get-groups-computers.ps1}")
    private String fetchGroupsAndComputersFileName;

    @Value("${pg.wsus.update-summaries-per-group.script.file.name:wsus-get-update-summaries-per-group.ps1}")
    private String fetchUpdatePerGroupSummariesFileName;

    @Value("${pg.wsus.update-summaries-per-computer.script.file.name:wsus-get-update-summaries-per-computer.ps1}")
    private String fetchUpdatePerComputerSummariesFileName;

    /**
     * The script name and the task name are the same text. The script name is the one used for
     * lookup, and it is also passed to the timeout handler when a run fails.
     */
    private static final String UPDATE_SUMMARIES_SCRIPT_NAME = "wsus get update summaries per group";

    private static final String UPDATE_SUMMARIES_SCRIPT_DESCRIPTION = "Run ps command that prints WSUS updates summaries per group";

    private static final String UPDATE_SUMMARIES_TASK_NAME = "wsus get update summaries per group";

    private static final String FETCH_GROUPS_AND_COMPUTERS_SCRIPT_NAME = "wsus get groups and computers in group";
    private static final String FETCH_GROUPS_AND_COMPUTERS_SCRIPT_DESCRIPTION = "Run ps command that prints WSUS groups and computers in group";
    private static final String FETCH_GROUPS_AND_COMPUTERS_TASK_NAME = "wsus get groups and computers in group";

    private static final String COMPUTER_UPDATE_SUMMARIES_SCRIPT_NAME = "wsus get update summaries per computer";

    private static final String COMPUTER_UPDATE_SUMMARIES_SCRIPT_DESCRIPTION = "Run ps command that prints WSUS updates summaries per computer";

    private static final String COMPUTER_UPDATE_SUMMARIES_TASK_NAME = "wsus get update summaries per computer";

    /**
     * Filled in by createOrInitTasks. It stays null when neither the lookup nor the creation
     * returns a task.
     */
    private AutomationTask fetchGroupsAndComputersTask = null;

    private AutomationTask fetchUpdatePerGroupSummariesTask = null;

    private AutomationTask fetchUpdatePerComputerSummariesTask = null;

    private static final String DISCOVERY_SOURCE_ENDPOINT_NULL_MSG = "WSUS discovery source endpoint is NULL (probably was deleted). Recreate discovery source";

    private static final String WSUS_NOT_CONNECTED_MSG = "WSUS endpoint is not connected: %s";

    private static final String WSUS_TARGET_GROUPS_NAMES_PARAMETER_NAME = "targetGroups";

    private static final String FAILED_PROCESS_COMP_ANG_GR_MSG = "Failed to process output for WSUS computers and groups";

    private static final String FAILED_PROCESS_PATCHES_GR_MSG = "Failed to process output for WSUS patches summaries per group";

    private static final String FAILED_PROCESS_PATCHES_COMP_MSG = "Failed to process output for WSUS patches summaries per computer";

    /**
     * Runs once after injection. For each task it looks the task up, creates it if missing, makes
     * sure the targetGroups parameter exists, and saves the timeout only when it differs, so a
     * startup with unchanged settings does not rewrite the task.
     */
    @PostConstruct
    private void createOrInitTasks() {

        // watchdog timeout
        int timeout = branoviaProperties.getWsusFailUnfinishedTasksTimeout() * 60;

        // The property is in minutes and the task timeout is in seconds: a setting of 30 gives 30
        // * 60 = 1800. All lookups and saves run as the system user.
        asyncContext.runAsSystemUser(() -> {

            // wsus get groups and computers in group
            fetchGroupsAndComputersTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(FETCH_GROUPS_AND_COMPUTERS_SCRIPT_NAME, fetchGroupsAndComputersFileName);
            // A newly created task already receives the targetGroups parameter from
            // createFetchGroupsAndComputersParams.
            if (fetchGroupsAndComputersTask == null) {
                logger.info("Create script and task for WSUS fetch groups and computers");

                fetchGroupsAndComputersTask = taskHelper.createAutomationTaskOfPowershellType(FETCH_GROUPS_AND_COMPUTERS_SCRIPT_NAME, "Get groups and computers in group from WSUS", FETCH_GROUPS_AND_COMPUTERS_TASK_NAME,
                        FETCH_GROUPS_AND_COMPUTERS_SCRIPT_DESCRIPTION, fetchGroupsAndComputersFileName, createFetchGroupsAndComputersParams(), false);
            }
            // Skips all further setup when neither the lookup nor the creation produced a task.
            if (fetchGroupsAndComputersTask != null) {
                fetchGroupsAndComputersTask = addTargetGroupsParam(fetchGroupsAndComputersTask);
                // The task is saved only when the stored timeout differs from the configured one.
                if (timeout != fetchGroupsAndComputersTask.getTimeOutSec()) {
                    fetchGroupsAndComputersTask.setTimeOutSec(timeout);
                    fetchGroupsAndComputersTask = taskHelper.updateAutomationTask(
                            fetchGroupsAndComputersTask,
                            false,
                            true,
                            false);
                }
            }

            // wsus get update summaries per group
            fetchUpdatePerGroupSummariesTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(UPDATE_SUMMARIES_SCRIPT_NAME, fetchUpdatePerGroupSummariesFileName);
            if (fetchUpdatePerGroupSummariesTask == null) {
                logger.info("Create script and task for WSUS update summaries per group");

                fetchUpdatePerGroupSummariesTask = taskHelper.createAutomationTaskOfPowershellType(UPDATE_SUMMARIES_SCRIPT_NAME, "Get update summaries per group from WSUS", UPDATE_SUMMARIES_TASK_NAME, UPDATE_SUMMARIES_SCRIPT_DESCRIPTION,
                        fetchUpdatePerGroupSummariesFileName, createFetchUpdatesPerGroupParams(), false);
            }
            if (fetchUpdatePerGroupSummariesTask != null) {
                // For this task the parameter check sits inside the timeout comparison, so it runs
                // only when the stored timeout differs from the configured one.
                if (timeout != fetchUpdatePerGroupSummariesTask.getTimeOutSec()) {
                    fetchUpdatePerGroupSummariesTask = addTargetGroupsParam(fetchUpdatePerGroupSummariesTask);

                    // Compared again against the task returned by addTargetGroupsParam, which may
                    // be the object returned by updateAutomationTask.
                    if (timeout != fetchUpdatePerGroupSummariesTask.getTimeOutSec()) {
                        fetchUpdatePerGroupSummariesTask.setTimeOutSec(timeout);
                        fetchUpdatePerGroupSummariesTask = taskHelper.updateAutomationTask(
                                fetchUpdatePerGroupSummariesTask,
                                false,
                                true,
                                false);
                    }
                }
            }

            // wsus get update summaries per computer
            fetchUpdatePerComputerSummariesTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(COMPUTER_UPDATE_SUMMARIES_SCRIPT_NAME, fetchUpdatePerComputerSummariesFileName);
            if (fetchUpdatePerComputerSummariesTask == null) {
                logger.info("Create script and task for WSUS computer update status");

                fetchUpdatePerComputerSummariesTask = taskHelper.createAutomationTaskOfPowershellType(COMPUTER_UPDATE_SUMMARIES_SCRIPT_NAME, "Get update summaries per computer from WSUS", COMPUTER_UPDATE_SUMMARIES_TASK_NAME, COMPUTER_UPDATE_SUMMARIES_SCRIPT_DESCRIPTION,
                        fetchUpdatePerComputerSummariesFileName, createFetchUpdatesPerComputerParams(), false);
            }
            // Same sequence as the groups-and-computers task: ensure the parameter first, then
            // align the timeout.
            if (fetchUpdatePerComputerSummariesTask != null) {
                fetchUpdatePerComputerSummariesTask = addTargetGroupsParam(fetchUpdatePerComputerSummariesTask);
                if (timeout != fetchUpdatePerComputerSummariesTask.getTimeOutSec()) {
                    fetchUpdatePerComputerSummariesTask.setTimeOutSec(timeout);
                    fetchUpdatePerComputerSummariesTask = taskHelper.updateAutomationTask(
                            fetchUpdatePerComputerSummariesTask,
                            false,
                            true,
                            false);
                }
            }
        });
    }

    /**
     * Does nothing when the script already has a parameter named targetGroups, so repeated
     * startups leave the task unchanged. Otherwise the task is saved twice. The first save stores
     * the new script parameter. The second save, after the saved parameter is read back, adds a
     * task value and the command suffix.
     */
    private AutomationTask addTargetGroupsParam(AutomationTask task) {
        List<AutomationScriptParameter> parameters = taskHelper.getScriptParameters(task.getScript());
        if (parameters.stream().noneMatch(p -> WSUS_TARGET_GROUPS_NAMES_PARAMETER_NAME.equals(p.getName()))) {
            // Add a new parameter to script
            AutomationScriptParameter targetGroupsParam = createTargetGroupsParam();
            parameters.add(targetGroupsParam);
            // The task returned by this save replaces the local reference and is the object the
            // method returns.
            task = taskHelper.updateAutomationTask(task, true, false, false);

            // Find created parameter in script parameters (now it must have id and script)
            // and add it with default value to the task
            List<AutomationScriptParameter> params = taskHelper.getScriptParameters(task.getScript());
            for (AutomationScriptParameter param : params) {
                if (WSUS_TARGET_GROUPS_NAMES_PARAMETER_NAME.equals(param.getName())) {
                    // The default value is param.getValue("") with an empty-string fallback.
                    task.getParameters().add(new AutomationTaskParameterValue()
                            .setParameter(param)
                            .setValue(param.getValue("")));
                    // For example, a command "X" becomes "X @targetGroups".
                    task.setExecutionCommand(task.getExecutionCommand() + " @" + param.getName());
                    taskHelper.updateAutomationTask(task, false, false, false);
                    // Stops at the first matching parameter, so the command gets exactly one
                    // suffix even if several parameters share the name.
                    break;
                }
            }
        }
        return task;
    }

    /**
     * All three builders return a one-element list holding a newly built targetGroups parameter,
     * so no two tasks share a parameter object.
     */
    private List<AutomationScriptParameter> createFetchGroupsAndComputersParams() {
        List<AutomationScriptParameter> params = new ArrayList<>(1);
        AutomationScriptParameter targetGroupsParam = createTargetGroupsParam();
        params.add(targetGroupsParam);
        return params;
    }

    private List<AutomationScriptParameter> createFetchUpdatesPerComputerParams() {
        List<AutomationScriptParameter> params = new ArrayList<>(1);
        AutomationScriptParameter targetGroupsParam = createTargetGroupsParam();
        params.add(targetGroupsParam);
        return params;
    }

    private List<AutomationScriptParameter> createFetchUpdatesPerGroupParams() {
        List<AutomationScriptParameter> params = new ArrayList<>(1);
        AutomationScriptParameter targetGroupsParam = createTargetGroupsParam();
        params.add(targetGroupsParam);
        return params;
    }

    /**
     * The parameter is optional, so scripts can run without a group filter. Its type is String
     * because addRuntimeTargetGroupsParam passes every group as one quoted, comma-joined value.
     */
    private AutomationScriptParameter createTargetGroupsParam() {
        return new AutomationScriptParameter()
                .setName(WSUS_TARGET_GROUPS_NAMES_PARAMETER_NAME)
                .setRequired(false)
                .setDescription("Names of groups to bring from WSUS (with their subgroups)")
                .setType("String");
    }

    @Override
    public void setDiscoverySource(WsusDiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }

    /**
     * The timeout is in milliseconds, minutes * 60000L. The long literal keeps the product from
     * overflowing int: 30 gives 1,800,000. When it expires, reportFailure receives a message such
     * as "Watchdog: timeout in fetchComputersAndGroups".
     */
    private AutomationTaskWatchDogTaskConfig createWatchdogConfig(final String name) {
        return new AutomationTaskWatchDogTaskConfig(
                true,
                branoviaProperties.getWsusFailUnfinishedTasksTimeout() * 60000L)
                .setTimeoutNotifier(() -> reportFailure("Watchdog: timeout in " + name));
    }

    /**
     * Returns without launching anything when the endpoint is missing or unusable, after reporting
     * the failure. The consumer is called only from the listener's file-output callback, with one
     * parsed object per output.
     */
    @Override
    public void fetchComputersAndGroups(Consumer<PgComputersAndGroups> consumer) {
        EndpointServer endpointServer = discoverySource.getEndpointServer();
        if (endpointIsNull(endpointServer) || notConnected(endpointServer)) {
            return;
        }

        // Reads the target groups from the properties on each call, so the run uses the value
        // current at launch.
        addRuntimeTargetGroupsParam(fetchGroupsAndComputersTask);

        // The task runs on a single endpoint, the discovery source's endpoint, given by its id.
        Activity fetchComputersAndGroupsActivity = taskHelper.runTaskActivityWithCallable(
                fetchGroupsAndComputersTask,
                new TaskResultListener().
                        setOnFileOutput((atiId, content) -> processComputersAndGroups(atiId, content, consumer)).
                        setOnFail(this::reportTaskRunFailure),
                Collections.singletonList(endpointServer.getId()), true,
                createWatchdogConfig("fetchComputersAndGroups"));

        // Registers the launched activity as a SYSTEM execution context, with no related ids.
        remediationPlanExecutionService.createRemediationPlanExecutionContext(fetchComputersAndGroupsActivity, PgTaskType.SYSTEM, null, null, null);
    }

    // Add run-time script parameters to be used for script execution (and not saved to DB)
    private void addRuntimeTargetGroupsParam(AutomationTask task) {
        // Create parameter
        List<AutomationScriptParameter> scriptParams = taskHelper.getScriptParameters(task.getScript());
        // Only the targetGroups parameter gets a value. Every other script parameter keeps a null
        // value and is skipped at the check below, so the list holds at most the targetGroups
        // entries.
        List<AutomationTaskParameterValue> paramValues = new ArrayList<>(scriptParams.size());

        for (AutomationScriptParameter scriptParameter : scriptParams) {
            String value = null;
            if (WSUS_TARGET_GROUPS_NAMES_PARAMETER_NAME.equals(scriptParameter.getName())) {
                String wsusTargetGroups = branoviaProperties.getWsusTargetGroups();
                // An unset or empty property still produces an entry, with an empty-string value.
                if (wsusTargetGroups == null || wsusTargetGroups.isEmpty()) {
                    value = "";
                } else {
                    // Example: " A , B," splits into [" A ", " B"] because split drops trailing
                    // empty strings. Trimming gives ["A", "B"], and joining and quoting gives
                    // "\"A,B\"".
                    String[] split = wsusTargetGroups.split(",");
                    // trim each string in array
                    for (int i = split.length; --i >= 0; ) {
                        split[i] = split[i].trim();
                    }
                    // enclose array string with \" to be recognised as single value and not array
                    value = "\"" + StringUtils.join(split, ',') + "\"";
                }
            }
            if(value != null) {
                paramValues.add(new AutomationTaskParameterValue()
                        .setValue(value)
                        .setParameter(scriptParameter.getCopy()));
            }
        }
        // The list is set on this instance's task object, so each call replaces the values that
        // the next run uses.
        task.setTransientParameters(paramValues);
    }

    /**
     * Same flow as fetchComputersAndGroups, but no run-time target groups are set before this task
     * is launched.
     */
    @Override
    public void fetchUpdatePatchStatusAndSummaries(Consumer<PatchApprovalStatusAndSummaries> consumer) {
        EndpointServer endpointServer = discoverySource.getEndpointServer();
        if (endpointIsNull(endpointServer) || notConnected(endpointServer)) {
            return;
        }

        // The output is parsed as PatchApprovalStatusAndSummaries and passed to the consumer
        // inside processUpdateSummariesPerGroup.
        Activity fetchUpdatePatchStatusActivity = taskHelper.runTaskActivityWithCallable(
                fetchUpdatePerGroupSummariesTask,
                new TaskResultListener().
                        setOnFileOutput((atiId, content) -> processUpdateSummariesPerGroup(atiId, content, consumer)).
                        setOnFail(this::reportTaskRunFailure),
                Collections.singletonList(endpointServer.getId()), true,
                createWatchdogConfig("fetchUpdatePatchStatusAndSummaries"));

        remediationPlanExecutionService.createRemediationPlanExecutionContext(fetchUpdatePatchStatusActivity, PgTaskType.SYSTEM, null, null, null);
    }

    /**
     * Same flow as fetchComputersAndGroups: the run-time targetGroups value is set, then the
     * per-computer task is launched on the source's endpoint.
     */
    @Override
    public void fetchUpdateSummaryPerComputer(Consumer<ComputersUpdate> consumer) {
        EndpointServer endpointServer = discoverySource.getEndpointServer();
        if (endpointIsNull(endpointServer) || notConnected(endpointServer)) {
            return;
        }

        addRuntimeTargetGroupsParam(fetchUpdatePerComputerSummariesTask);

        Activity fetchUpdateSummaryPerComputerActivity = taskHelper.runTaskActivityWithCallable(fetchUpdatePerComputerSummariesTask,
                new TaskResultListener()
                        .setOnFileOutput((atiId, content) -> processUpdateSummaryPerComputer(atiId, content, consumer))
                        .setOnFail(this::reportTaskRunFailure),
                Collections.singletonList(endpointServer.getId()), true,
                createWatchdogConfig("fetchUpdateSummaryPerComputer"));

        remediationPlanExecutionService.createRemediationPlanExecutionContext(fetchUpdateSummaryPerComputerActivity, PgTaskType.SYSTEM, null, null, null);
    }

    /**
     * Replaces any earlier handler. Passing null turns reporting back into logging only.
     */
    @Override
    public void setErrorHandler(Consumer<Exception> exceptionConsumer) {
        this.errorHandler = exceptionConsumer;
    }

    /**
     * Reports the failure and returns true for a null endpoint. Callers use || so that
     * notConnected is never given null.
     */
    private boolean endpointIsNull(EndpointServer endpointServer) {
        if (endpointServer == null) {
            reportFailure(DISCOVERY_SOURCE_ENDPOINT_NULL_MSG);
            return true;
        }
        return false;
    }

    /**
     * The endpoint counts as connected only when all four hold: status OK, vLink CONNECTED, vLink
     * INSTALLED and power ON. Any other combination reports a message built from the endpoint's
     * toString and returns true.
     */
    private boolean notConnected(EndpointServer endpointServer) {
        if ((EndpointServerStatus.OK == endpointServer.getStatus()) &&
                (VLinkState.CONNECTED == endpointServer.getVlinkState()) &&
                (VLinkStatus.INSTALLED == endpointServer.getVlinkStatus()) &&
                (EndpointServerPowerState.ON == endpointServer.getPowerState())) {
            return false;
        }

        String notConnectedMsg = String.format(WSUS_NOT_CONNECTED_MSG, endpointServer);
        reportFailure(notConnectedMsg);
        return true;
    }

    /**
     * Never throws. The message is wrapped in an IllegalStateException and handed to the handler
     * when one is set.
     */
    private void reportFailure(String message) {
        logger.error(message);

        if (errorHandler != null) {
            errorHandler.accept(new IllegalStateException(message));
        }
    }

    /**
     * The agent task item id is ignored. Only the error message is reported.
     */
    private void reportTaskRunFailure(Long agentTaskItem, String errorMessage) {
        reportFailure(errorMessage);
    }

    /**
     * Parses the output as the system user with a new ObjectMapper on each call. A consumer
     * exception is caught the same way as a parse error.
     */
    private void processComputersAndGroups(Long agentTaskItemId, String content, Consumer<PgComputersAndGroups> consumer) {
        asyncContext.runAsSystemUser(() -> {
            try {
                consumer.accept(new ObjectMapper().readValue(content, PgComputersAndGroups.class));
            } catch (WsusGetGroupsAndComputersException e) {
                // The exception's own exit code is stored, and its message is used both as the
                // logged text and as the activity content. This catch has to come before the
                // generic one, because Java rejects a subtype caught after its supertype.
                logAndReportTaskError(agentTaskItemId, e.getExitCode().getValue(), e, e.getMessage(), e.getMessage(), FETCH_GROUPS_AND_COMPUTERS_SCRIPT_NAME);
            } catch (Exception e) {
                // The raw script output is stored as the activity message, under the
                // script-failure exit code.
                logAndReportTaskError(agentTaskItemId, null, e, FAILED_PROCESS_COMP_ANG_GR_MSG, content, FETCH_GROUPS_AND_COMPUTERS_SCRIPT_NAME);
            }
        });
    }

    private void processUpdateSummariesPerGroup(Long agentTaskItemId, String content, Consumer<PatchApprovalStatusAndSummaries> consumer) {
        asyncContext.runAsSystemUser(() -> {
            try {
                consumer.accept(new ObjectMapper().readValue(content, PatchApprovalStatusAndSummaries.class));
            } catch (Exception e) {
                logAndReportTaskError(agentTaskItemId, null, e, FAILED_PROCESS_PATCHES_GR_MSG, content, UPDATE_SUMMARIES_SCRIPT_NAME);
            }
        });
    }

    /**
     * A null exit code becomes BranoviaExitCode.SCRIPT_FAILURE. The activity is updated before
     * logging. The content is passed to the timeout handler with the script name, and the handler
     * receives an IllegalStateException with msg and the cause.
     */
    private void logAndReportTaskError(Long agentTaskItemId, Long exitCode, Exception e, String msg, String content, String taskName) {
        setTaskErrorAndContent(agentTaskItemId, exitCode == null ? BranoviaExitCode.SCRIPT_FAILURE.getValue() : exitCode, content);

        logger.error(msg, e);
        wsusTimeoutHandler.checkAndLogWSUSTimeout(content, taskName);

        if (errorHandler != null) {
            errorHandler.accept(new IllegalStateException(msg, e));
        }
    }

    /**
     * Same error path as the per-group parser, with the per-computer message and script name.
     */
    private void processUpdateSummaryPerComputer(Long agentTaskItemId, String content, Consumer<ComputersUpdate> consumer) {
        asyncContext.runAsSystemUser(() -> {
            try {
                consumer.accept(new ObjectMapper().readValue(content, ComputersUpdate.class));
            } catch (Exception e) {
                logAndReportTaskError(agentTaskItemId, null, e, FAILED_PROCESS_PATCHES_COMP_MSG, content, COMPUTER_UPDATE_SUMMARIES_SCRIPT_NAME);
            }
        });
    }

    /**
     * Marks the activity that belongs to the agent task item as failed, storing the exit code and
     * the content as its message.
     */
    private void setTaskErrorAndContent(Long agentTaskItemId, long exitCode, String content) {
        automationTaskActivityService.updateActivityFailedExitCodeAndMessageByAgentTaskItemId(agentTaskItemId, exitCode, content);
    }
}
