/*
 * Queues PowerShell automation tasks on a WSUS endpoint server to create or delete groups, assign
 * or remove computers, and synchronize replicas, then writes the script results back to persisted
 * groups and computers. Each public operation checks that the endpoint server is present and
 * connected, looks up its automation task by name and script file or creates it, attaches
 * parameters or a JSON data file, and runs it with a TaskResultListener. The listener callbacks
 * parse the script output, update groups and computer-to-group statuses as the system user, and
 * publish change events. Every run shares the watchdog config built at startup and gets a SYSTEM
 * remediation plan execution context.
 */
package com.branovia.core.groups.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.core.groups.dtos.UidWithStatusDto;
import com.branovia.core.groups.dtos.WsusCrudGroupDto;
import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.core.groups.dtos.WsusSingleGroupOperationsDto;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.core.groups.events.WsusComputersAssignEvent;
import com.branovia.core.groups.events.WsusGroupChangeEvent;
import com.branovia.event.AsyncContext;
import com.branovia.model.Activity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.WsusTargeting;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.properties.BranoviaProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton; the task lookups and lazy creations below go through the shared
 * AutomationTaskHelper, so the name and script file constants must stay stable for an existing
 * task to be found again.
 */
@Service
public class WsusGroupsServiceImpl implements WsusGroupsService {

    private static final String WSUS_COMPUTER_OPS_SCRIPT_AND_TASK_NAME = "Assign or Remove Endpoint(s) to/from WSUS Group(s)";
    private static final String WSUS_COMPUTER_OPERATIONS_SCRIPT_FILE_NAME = "wsus-computer-group-operations.ps1";
    private static final String WSUS_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME = "WSUS Group manipulations";
    private static final String WSUS_GROUP_OPERATIONS_SCRIPT_FILE_NAME = "wsus-group-operations.ps1";
    private static final String GROUP_ACTION_PARAM = "Action";
    private static final String NAME_OR_UID_PARAM = "NameOrUid";
    private static final String EXECUTION_COMMAND = "./@file @Action @NameOrUid";
    private static final String SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME = "WSUS Synchronize between Primary and Replicas";
    private static final String WSUS_SYNC_REPLICA_SCRIPT_FILE_NAME = "wsus-sync-replica-to-primary.ps1";
    private static final String SYNC_FROM_EP_TO_WSUS_SCRIPT_AND_TASK_NAME = "WSUS Synchronize Groups From Endpoint to WSUS";
    private static final String WSUS_SYNC_FROM_EP_SCRIPT_FILE_NAME = "wsus-sync-from-ep.ps1";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Null until init runs; then passed to every task run in this class.
     */
    AutomationTaskWatchDogTaskConfig watchDogTaskConfig;
    @Autowired
    private PgComputerService pgComputerService;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private AutomationTaskHelper automationTaskHelper;
    @Autowired
    private RemediationPlanExecutionService remediationPlanExecutionService;
    @Autowired
    private ComputerGroupsService cgrService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private PgWsusServerService wsusServerService;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private WsusGroupActivityService wsusGroupActivityService;

    @Autowired
    private PgComputerReadService pgComputerReadService;


    @Override
    public PgComputerService getPgComputerService() {
        return pgComputerService;
    }

    @Override
    public PgComputerReadService getPgComputerReadService() {
        return pgComputerReadService;
    }

    @Override
    public ComputerGroupsService getComputerGroupsService() {
        return cgrService;
    }

    /**
     * The timeout property is read as minutes and turned into milliseconds, e.g. 30 becomes
     * 1,800,000; the L suffix keeps the multiplication in long.
     */
    @PostConstruct
    void init() {
        long timeout = branoviaProperties.getWsusFailUnfinishedTasksTimeout() * 60000L;
        watchDogTaskConfig = new AutomationTaskWatchDogTaskConfig(true, timeout);
    }

    /**
     * Returns true once the task is queued, not once the group exists; the result arrives later
     * through processGroupOperationsResult or processGroupOperationFailure. Returns false when the
     * server is null or not connected.
     */
    @Override
    @PermitAll
    @Transactional
    public boolean create(String name, String description, EndpointServer endpointServer) {
        if (isNotReady(endpointServer)) {
            return false;
        }
        final Map<String, String> params = new HashMap<>();
        params.put(GROUP_ACTION_PARAM, Action.create.name());
        params.put(NAME_OR_UID_PARAM, name);
        runScriptForGroupOperations(endpointServer, params);
        return true;
    }

    /**
     * A blank UID returns true without running any script; otherwise the group operations task is
     * queued with the delete action.
     */
    @Override
    @PermitAll
    @Transactional
    public boolean delete(String uid, EndpointServer endpointServer) {
        if (isNotReady(endpointServer)) {
            return false;
        }
        final Map<String, String> params = new HashMap<>();
        params.put(GROUP_ACTION_PARAM, Action.delete.name());
        params.put(NAME_OR_UID_PARAM, uid);
        if (StringUtils.isBlank(uid)) {
            return true;
        }
        runScriptForGroupOperations(endpointServer, params);

        return true;
    }

    /**
     * Drops operations whose group UID no longer resolves, writes the rest as a JSON data file and
     * queues the computer operations task. An empty filtered list returns true without queuing
     * anything.
     */
    @Override
    @PermitAll
    @Transactional
    public boolean assignRemoveGroup(WsusGroupOperationsDto wsusGroupOperationsDto, EndpointServer endpointServer, List<WsusGroupActivity> currentActivities) {
        if (isNotReady(endpointServer)) {
            return false;
        }
        try {
            // Filter out non-existent groups
            List<WsusSingleGroupOperationsDto> operations = wsusGroupOperationsDto.getWsusGroupOperationsList().stream()
                    .filter(item -> {
                        // A null update callback makes this call serve only as an existence check.
                        final ComputerGroup group = cgrService.readByUidAndUpdate(item.getUid(), null);
                        return group != null;
                    }).collect(Collectors.toList());
            if (operations.isEmpty()) {
                return true;
            }

            // The filtered list is set back on the caller's DTO, and that DTO is what gets
            // serialized.
            final DataFile dataFile = new DataFile()
                    .setName("computer-ops.json")
                    .setContent(new ObjectMapper().writeValueAsString(wsusGroupOperationsDto.setWsusGroupOperationsList(operations)));

            // On failure the supplier ignores its input and returns this same DTO marked
            // UPDATE_FAILED with the message, so every queued operation takes that general failure
            // status.
            final TaskResultListener taskResultListener = new TaskResultListener()
                    .setOnFileOutput((taskId, content) -> processGroupAssignmentChanges(taskId, endpointServer.getId(), content))
                    .setOnFail((taskId, msg) -> processGroupAssignmentFailure(taskId, endpointServer.getId(), msg, c -> wsusGroupOperationsDto.setStatus(GroupStatus.UPDATE_FAILED.name()).setMessage(msg)));
            runScriptForComputerGroupOperations(endpointServer, WSUS_COMPUTER_OPS_SCRIPT_AND_TASK_NAME, WSUS_COMPUTER_OPERATIONS_SCRIPT_FILE_NAME, dataFile, taskResultListener, currentActivities);

            return true;
        }
        catch (JsonProcessingException e) {
            // Reached only when the DTO cannot be serialized to JSON.
            throw new IllegalStateException("Unable to parse 'computer-ops.json' data file");
        }
    }

    private void reportFailure(Long agentTaskItem, String errorMessage) {
        reportFailure(errorMessage);
    }

    private void reportFailure(String message) {
        logger.error(message);

    }

    /**
     * Runs the replica synchronization task with the caller's listener, so the caller handles its
     * output; returns false when the server is null or not connected.
     */
    @Override
    @PermitAll
    @Transactional
    public boolean syncBetweenGeneralAndReplica(EndpointServer endpointServer, TaskResultListener taskResultCallback, Boolean allowMultipleQueuedTasks) {
        if (isNotReady(endpointServer)) {
            return false;
        }
        if (!endpointServer.isOkPoweredAndConnected()) {
            logger.warn("WSUS endpoint server is not connected");
            return false;
        }
        final AutomationTask wsusTask = getOrCreateWsusSyncTask();
        runTaskActivity(endpointServer, wsusTask, taskResultCallback, allowMultipleQueuedTasks);

        return true;
    }

    /**
     * Resolves the persisted group for a script result and hands it to update. Action.valueOf
     * throws for a null or unknown action string, and the action "update" matches no branch, so
     * nothing happens for it.
     */
    @Override
    @Transactional
    @PermitAll
    public void updatePersistedGroup(WsusCrudGroupDto wsusCRUDGroupDto, Consumer<ComputerGroup> update) {
        switch (Action.valueOf(wsusCRUDGroupDto.getAction())) {
            case create:
                // A create result may carry no UID yet, so the group is found by exact name
                // ignoring case, limited to WSUS-sourced groups; the first match, or null, goes to
                // the callback.
                cgrService.findByExactNameIgnoreCase(wsusCRUDGroupDto.getName(), groups -> {
                    final ComputerGroup group = groups.stream().filter(g -> ComputerGroupSource.WSUS == g.getSource()).findFirst().orElse(null);
                    if (update != null) {
                        update.accept(group);
                    }
                });
                break;
            case delete:
                cgrService.readByUidAndUpdate(wsusCRUDGroupDto.getUid(), update);
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Counts the active activities of the sync task; the lookup creates that task if it does not
     * exist yet.
     */
    @Override
    @Transactional
    @PermitAll
    public boolean hasWsusSyncActivity() {
        return automationTaskHelper.getAutomationTaskActivityService().countActiveByAutomationTask(getOrCreateWsusSyncTask()) > 0;
    }

    /**
     * The task name fills all four text slots of the new task; it has no script parameters and
     * targets all Windows systems.
     */
    private AutomationTask getOrCreateWsusSyncTask() {
        AutomationTask wsusTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME, WSUS_SYNC_REPLICA_SCRIPT_FILE_NAME);
        if (wsusTask == null) {
            logger.info("Create task to Synchronize between Primary and Replicas WSUS machines");
            wsusTask = automationTaskHelper.createAutomationTask(
                    SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME,
                    SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME,
                    SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME,
                    SYNC_BETWEEN_GENERAL_AND_REPLICA_SCRIPT_AND_TASK_NAME,
                    WSUS_SYNC_REPLICA_SCRIPT_FILE_NAME,
                    AutomationScriptType.PS1,
                    null,
                    Collections.singletonList(OsName.ALL_WINDOWS),
                    false);
        }
        return wsusTask;
    }

    /**
     * The helper's boolean gets the negation of allowMultipleQueuedTasks, with null mapped to
     * true: null gives true, TRUE gives false, FALSE gives true.
     */
    private void runTaskActivity(EndpointServer endpointServer, AutomationTask wsusTask, TaskResultListener taskResultCallback, Boolean allowMultipleQueuedTasks) {
        final Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(wsusTask,
                taskResultCallback,
                Collections.singletonList(endpointServer.getId()),
                Optional.ofNullable(allowMultipleQueuedTasks).map(BooleanUtils::negate).orElse(true),
                watchDogTaskConfig);
        remediationPlanExecutionService.createRemediationPlanExecutionContext(endpointActivity, PgTaskType.SYSTEM, null, null, null);
    }

    /**
     * The parameters are set on the task as transient values just before it runs, so each call
     * carries its own action and name or UID.
     */
    private void runScriptForGroupOperations(EndpointServer endpointServer, Map<String, String> params) {

        AutomationTask wsusTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(WSUS_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME, WSUS_GROUP_OPERATIONS_SCRIPT_FILE_NAME);
        if (wsusTask == null) {
            wsusTask = createGroupOperationsTask();
        }
        wsusTask.setTransientParametersFromMap(params);
        Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(wsusTask,
                new TaskResultListener()
                        .setOnFileOutput(this::processGroupOperationsResult)
                        .setOnFail((id, msg) -> processGroupOperationFailure(params, msg)),
                Collections.singletonList(endpointServer.getId()),
                false,
                watchDogTaskConfig);
        remediationPlanExecutionService.createRemediationPlanExecutionContext(endpointActivity, PgTaskType.SYSTEM, null, null, null);
    }

    /**
     * Both parameters are required Strings whose default value is "none"; the execution command is
     * set on the task that the helper returns.
     */
    private AutomationTask createGroupOperationsTask() {
        final String scriptTaskName = WSUS_GROUPS_OPERATIONS_SCRIPT_AND_TASK_NAME;
        logger.info("Create task for WSUS groups operations");

        List<AutomationScriptParameter> scriptParameters = Arrays.asList(
                new AutomationScriptParameter()
                        .setName(GROUP_ACTION_PARAM)
                        .setRequired(true)
                        .setDescription("Group operation")
                        .setType("String")
                        .setValue("none"),
                new AutomationScriptParameter()
                        .setName(NAME_OR_UID_PARAM)
                        .setRequired(true)
                        .setDescription("Name or UID for group")
                        .setType("String")
                        .setValue("none"));
        return automationTaskHelper.createAutomationTask(
                scriptTaskName, scriptTaskName, scriptTaskName, scriptTaskName,
                WSUS_GROUP_OPERATIONS_SCRIPT_FILE_NAME,
                AutomationScriptType.PS1,
                scriptParameters,
                Collections.singletonList(OsName.ALL_WINDOWS),
                false)
                .setExecutionCommand(EXECUTION_COMMAND);
    }

    /**
     * Runs the computer operations task with the JSON data file. When a task item is created, each
     * current activity that is not CLIENT-targeted and belongs to this WSUS server is reloaded by
     * ID and linked to that task item.
     */
    private void runScriptForComputerGroupOperations(EndpointServer endpointServer, String scriptTaskName, String scriptFileName, DataFile params, TaskResultListener taskResultListener, List<WsusGroupActivity> currentActivities) {

        AutomationTask wsusTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(scriptTaskName, scriptFileName);
        if (wsusTask == null) {
            logger.info("Create task for WSUS computer groups operations");
            wsusTask = automationTaskHelper.createAutomationTask(
                    scriptTaskName, scriptTaskName, scriptTaskName, scriptTaskName,
                    scriptFileName,
                    AutomationScriptType.PS1,
                    null,
                    Collections.singletonList(OsName.ALL_WINDOWS),
                    false);
        }
        wsusTask.setDataFile(params);
        final PgWsusServer wsusServer = wsusServerService.readByEndpointServer(endpointServer);
        final Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(wsusTask,
                taskResultListener,
                Collections.singletonList(endpointServer.getId()),
                false,
                watchDogTaskConfig,
                ati ->

                        currentActivities.stream()
                        .filter(actvt -> actvt.getTargeting() != WsusTargeting.CLIENT
                                && Objects.equals(convertPrimaryUid(wsusServer.getUid()), convertPrimaryUid(actvt.getWsusId())))
                        .forEach(actvt -> wsusGroupActivityService.findById(actvt.getId())
                                .ifPresent(a -> a.setAssignTaskItemId(ati.getId())))
        );
        remediationPlanExecutionService.createRemediationPlanExecutionContext(endpointActivity, PgTaskType.SYSTEM, null, null, null);
    }

    /**
     * Replaces null with one fixed constant so that two null UIDs compare as equal in
     * Objects.equals.
     */
    private String convertPrimaryUid(String uid) {
        return uid == null ? "00000000-0000-0000-0000-000000000000" : uid;
    }

    /**
     * Parses a script's group operation result into a WsusCrudGroupDto. Null or blank content and
     * JSON errors throw IllegalStateException, which processGroupOperationResultFromDto catches
     * and logs.
     */
    private WsusCrudGroupDto parseGroupOperationResult(String content) {
        if (content == null) {
            throw new IllegalStateException("Null content");
        }
        if (content.trim().isEmpty()) {
            throw new IllegalStateException("Empty content");
        }
        // The mapper accepts unescaped control characters, single quotes and backslash escapes of
        // any character, and it ignores unknown properties; a new mapper is built on each call.
        final ObjectMapper mapper = JsonMapper.builder()
                .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
                        JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER,
                        JsonReadFeature.ALLOW_SINGLE_QUOTES)
                .build()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readValue(content, WsusCrudGroupDto.class);
        }
        catch (JsonProcessingException e) {
            throw new IllegalStateException("Json parsing failed", e);
        }
    }

    /**
     * Same parsing rules as parseGroupOperationResult, but the target type is
     * WsusGroupOperationsDto, which holds the per-group assign and unassign results.
     */
    private WsusGroupOperationsDto parseWsusComputerGroupOperationsResult(String content) {
        if (content == null) {
            throw new IllegalStateException("Null content");
        }
        if (content.trim().isEmpty()) {
            throw new IllegalStateException("Empty content");
        }
        final ObjectMapper mapper = JsonMapper.builder()
                .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
                        JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER,
                        JsonReadFeature.ALLOW_SINGLE_QUOTES)
                .build()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readValue(content, WsusGroupOperationsDto.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Json processing failed", e);
        }
    }

    private void processSyncResult(Long agentTaskItemId, String content) {
        if (content.contains("Exception caught") || content.contains("It's not a replica wsus")) {
            reportFailure("Exception caught");
        }
    }

    private void processGroupOperationsResult(Long agentTaskItemId, String content) {
        processGroupOperationResultFromDto(content, this::parseGroupOperationResult);
    }

    /**
     * The success path parses the content and the failure path passes a prebuilt DTO; both then
     * run the same update as the system user. Any exception is logged only, and no event is
     * published for that result.
     */
    private void processGroupOperationResultFromDto(String content, Function<String, WsusCrudGroupDto> dtoSupplier) {
        asyncContext.runAsSystemUser(() -> {
            try {
                final WsusCrudGroupDto wsusCRUDGroupDto = dtoSupplier.apply(content);
                updatePersistedGroup(wsusCRUDGroupDto, group -> {
                    // A missing group is only logged; the change event below is still published.
                    if (group == null) {
                        logger.warn("Persisted WSUS group with the name '{}', uid '{}' does not exist, assuming it was forcefully deleted", wsusCRUDGroupDto.getName(), wsusCRUDGroupDto.getUid());
                        return;
                    }
                    final GroupStatus status = GroupStatus.valueOf(wsusCRUDGroupDto.getStatus());
                    if (GroupStatus.CREATE_FAILED == status || GroupStatus.DELETE_FAILED == status) {
                        logger.error("Wsus operation '" + wsusCRUDGroupDto.getAction() + "' failed with message: " + wsusCRUDGroupDto.getMessage());
                    }
                    // A non-null UID from the script result is written to the group. For create, this
                    // is how a group found by name receives its UID.
                    if (wsusCRUDGroupDto.getUid() != null) {
                        group.setUid(wsusCRUDGroupDto.getUid());
                    }
                    final boolean needSyncReplicas = wsusServerService.countReplicas() > 0;
                    // READY becomes SYNCHRONIZING while any replica exists; e.g. READY with 2
                    // replicas stores SYNCHRONIZING, READY with 0 stores READY, and CREATE_FAILED
                    // is stored as it is.
                    group.setStatus(status == GroupStatus.READY && needSyncReplicas ? GroupStatus.SYNCHRONIZING : status);
                });
                eventPublisher.publishEvent(new WsusGroupChangeEvent(this).setObject(wsusCRUDGroupDto));
            } catch (Exception e) {
                logger.error("Cannot process WSUS groups operations activity output", e);
            }
        });
    }

    private void processGroupOperationFailure(Map<String, String> params, String message) {
        logger.error("Group operation failed: {}", message);
        final String nameOrUid = params.get(NAME_OR_UID_PARAM);
        final String action = params.get(GROUP_ACTION_PARAM);
        // The single NameOrUid value fills the name, and the UID except for create, so the create
        // path (by name) and the delete path (by UID) can each find the group. For example, action
        // "delete" gives status "DELETE_FAILED".
        final WsusCrudGroupDto wsusCrudGroupDto = new WsusCrudGroupDto()
                .setAction(action)
                .setName(nameOrUid)
                .setUid(Action.create.name().equals(action) ? null : nameOrUid)
                .setStatus(action.toUpperCase() + "_FAILED");
        // The message is passed as content, but the supplier ignores it and returns the DTO built
        // above.
        processGroupOperationResultFromDto(message, c -> wsusCrudGroupDto);
    }

    private void processGroupAssignmentChanges(Long taskId, Long endpointServerId, String content) {
        processGroupAssignmentChangesDto(taskId, endpointServerId, content, this::parseWsusComputerGroupOperationsResult);
    }

    /**
     * The failure message is passed to the supplier; the one from assignRemoveGroup ignores it and
     * returns the original DTO marked UPDATE_FAILED.
     */
    private void processGroupAssignmentFailure(Long taskId, Long endpointServerId, String msg, Function<String, WsusGroupOperationsDto> dtoSupplier) {
        logger.error("Failed computer->group operations: " + msg);
        processGroupAssignmentChangesDto(taskId, endpointServerId, msg, dtoSupplier);
    }

    /**
     * For each group in the result, updates the status of every computer in its assign and
     * unassign lists, then publishes one WsusComputersAssignEvent. A null overall status is
     * allowed and stays null; exceptions are logged and no event is sent.
     */
    private void processGroupAssignmentChangesDto(Long taskId, Long endpointServerId, String content, Function<String, WsusGroupOperationsDto> operatinsDataSupplier) {
        asyncContext.runAsSystemUser(() -> {
            try {

                final WsusGroupOperationsDto groupOperationsDto = operatinsDataSupplier.apply(content);
                final String groupOperationsDtoStatus = groupOperationsDto.getStatus();
                final GroupStatus generalStatus = groupOperationsDtoStatus == null ? null : GroupStatus.valueOf(groupOperationsDtoStatus);
                for (WsusSingleGroupOperationsDto item : groupOperationsDto.getWsusGroupOperationsList()) {
                    final String groupUid = item.getUid();
                    cgrService.readByUidAndUpdate(groupUid, group -> {
                        if (group == null) {
                            logger.error("WSUS group with the UID {} does not exist", groupUid);
                            return;
                        }
                        // Update assignees
                        updateComputerAssignmentStatus(item.getAssign(), group, generalStatus);
                        updateComputerAssignmentStatus(item.getUnassign(), group, generalStatus);

                    });
                }
                // The event's general status is true only when the overall status is READY; null
                // or any failure status gives false.
                eventPublisher.publishEvent(new WsusComputersAssignEvent(this)
                        .setEndpointServerId(endpointServerId)
                        .setGeneralStatus(GroupStatus.READY == generalStatus)
                        .setTaskId(taskId)
                        .setObject(groupOperationsDto));
            } catch (Exception e) {
                logger.error("Cannot process change WSUS groups activity output", e);
            }
        });
    }

    /**
     * A computer's own status wins over the general one. A missing computer, or one that does not
     * list this group, is logged and skipped, and this applies to the unassign list too.
     */
    private void updateComputerAssignmentStatus(Collection<UidWithStatusDto> computerUidList, ComputerGroup group, GroupStatus generalStatus) {
        for (UidWithStatusDto computerOperationDto : computerUidList) {
            final String uid = computerOperationDto.getUid();

            final PgComputer computer = pgComputerService.readByUidPreferringNotDeleted(uid);
            if (computer == null) {
                logger.warn("Computer was deleted, UID: " + uid);
                continue;
            }
            if (!computer.getGroups().contains(group)) {
                logger.error("Computer does not belong to group: " + computer + " <> " + group);
                continue;
            }
            final GroupStatus computerGroupStatus = computerOperationDto.getStatus();
            GroupStatus status = computerGroupStatus == null ? generalStatus : computerGroupStatus;
            // UPDATE_FAILED is logged and still written to the computer below.
            if (status == GroupStatus.UPDATE_FAILED) {
                logger.warn("WSUS assignment update failed for computer: {} with message: {}", uid, computerOperationDto.getMessage());
            } else if (status == GroupStatus.READY) {
                // Client-targeted computers and computers of a non-primary WSUS still need synchronization
                if (computer.getWsusTargeting() == WsusTargeting.CLIENT || !computer.ofPrimaryWsus()) {
                    status = GroupStatus.SYNCHRONIZING;
                }
            }
            computer.setComputerToGroupStatus(group, status);
        }
    }

    /**
     * True means the operation must be skipped: the server is null or not powered and connected,
     * and each case logs a warning.
     */
    private boolean isNotReady(EndpointServer endpointServer) {
        if (endpointServer == null) {
            logger.warn("WSUS endpoint server is null");
            return true;
        }
        if (!endpointServer.isOkPoweredAndConnected()) {
            logger.warn("WSUS endpoint server is not connected");
            return true;
        }
        return false;
    }


    /**
     * Returns the endpoint server of the WSUS server that wsusServerService reports as master,
     * inside a read-only transaction.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer getPrimaryWsusEndpointServer() {
        return wsusServerService.getWsusMaster().getEndpointServer();
    }

    /**
     * The constants are lowercase on purpose. name() is sent as the script's Action parameter, and
     * valueOf reads the action string back from the result, so the case must match exactly.
     */
    private enum Action {
        create,
        update,
        delete
    }
}
