package com.branovia.core.groups.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.core.groups.dtos.ClientGroupOperationsDto;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.PgComputerService;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener for the call back received from the WSUS client group change script,
 * basically which was called to change clients group membership.
 */
@Component
public class ClientAssignListener extends TaskResultListener {
    private static final Logger log = LoggerFactory.getLogger(ClientAssignListener.class);

    private final WsusClientAssignService wsusClientAssignService;
    private final WsusGroupsService wsusGroupsService;
    private final WsusGroupActivityService wsusGroupActivityService;

    private final ObjectMapper objectMapper;

    /**
     * Optional; when null, a finished successful assign is stored with no further processing.
     */
    private Consumer<WsusGroupActivity> postProcessor;

    @Autowired
    public ClientAssignListener(WsusClientAssignService wsusClientAssignService,
                                WsusGroupsService wsusGroupsService,
                                WsusGroupActivityService wsusGroupActivityService) {
        // A private mapper shared by all callbacks of this listener.
        this.objectMapper = new ObjectMapper();
        this.wsusClientAssignService = wsusClientAssignService;
        this.wsusGroupsService = wsusGroupsService;
        this.wsusGroupActivityService = wsusGroupActivityService;
    }

    /**
     * Sets post processor callback.
     */
    public void setPostProcessor(Consumer<WsusGroupActivity> postProcessor) {
        this.postProcessor = postProcessor;
    }

    @Override
    public BiConsumer<Long, String> getOnFileOutput() {
        // Script output goes to result parsing, and task failures go to processWsusClientFailure.
        return this::processWsusClientResult;
    }

    @Override
    public BiConsumer<Long, String> getOnFail() {
        return this::processWsusClientFailure;
    }

    /**
     * Callback for when Assign task on particular client is finished
     * @param atiId Task Item ID
     * @param content JSON data
     */
    private void processWsusClientResult(Long atiId, String content) {
        // Used before the try block, so an atiId with no activity fails here and never reaches the
        // failure path.
        WsusGroupActivity wsusGroupActivity = wsusGroupActivityService.readOneByAssignTaskItemId(atiId);
        Long computerId = wsusGroupActivity.getComputerId();

        ClientGroupOperationsDto result;
        try {
            result = objectMapper.readValue(content, ClientGroupOperationsDto.class);

            // A missing status stays null and is used only as the fallback for per-group statuses.
            // An unknown string makes valueOf throw, which is handled by the failure path below.
            GroupStatus generalStatus = result.getStatus() == null ? null : GroupStatus.valueOf(result.getStatus());

            // A non-READY status is only logged. The task is still reported as ended successfully
            // below.
            if (generalStatus != GroupStatus.READY && generalStatus != null) {
                log.warn("WSUS client group operations finished with error status: {}, message: {}",
                        generalStatus, result.getMessage());
            }

            setStatusesFromOperations(computerId, result, generalStatus);

            wsusClientAssignService.reportTaskEnd(wsusGroupActivity.getEndpointId(), true);
            setResultAndFinalizeOperation(wsusGroupActivity, true);
        } catch (Exception e) {
            processWsusClientFailure(wsusGroupActivity,
                    String.format("Failed to process WSUS client operation result: %s\nError: %s",
                            content, e.getMessage()));
        }
    }

    /**
     * Callback for when Assign task on particular client is failed or has partial result.
     */
    private void processWsusClientFailure(WsusGroupActivity wsusGroupActivity, String msg) {
        wsusClientAssignService.reportTaskEnd(wsusGroupActivity.getEndpointId(), false);
        log.error("WSUS Client group operation for computer with Id: {} failed: {}",
                wsusGroupActivity.getComputerId(), msg);

        // Groups are taken from the operations stored on the activity. A group with its own status
        // keeps it; the others get UPDATE_FAILED.
        setStatusesFromOperations(wsusGroupActivity.getComputerId(),
                convertOperations(wsusGroupActivity.getOperations()), GroupStatus.UPDATE_FAILED);
        setResultAndFinalizeOperation(wsusGroupActivity, false);
    }

    /**
     * ToDo: Does it needs to be moved to the WsusGroupActivityService?
     * Converts JSON string to POJO.
     */
    private ClientGroupOperationsDto convertOperations(String operations) {
        ClientGroupOperationsDto result;
        try {
            result = objectMapper.readValue(operations, ClientGroupOperationsDto.class);
        } catch (Exception e) {
            log.error("Cannot convert operations to JSON: {}", operations);
            // A null result makes setStatusesFromOperations log and skip all status updates.
            return null;
        }

        return result;
    }

    /**
     * Wrapper for the Assign task on particular client is failed or has partial result.
     */
    private void processWsusClientFailure(Long atiId, String msg) {
        WsusGroupActivity wga = wsusGroupActivityService.readOneByAssignTaskItemId(atiId);
        processWsusClientFailure(wga, msg);
    }

    /**
     * Sets statuses in memory to all groups which participated at the change.
     */
    void setStatusesFromOperations(Long computerId, ClientGroupOperationsDto operations, GroupStatus generalStatus) {
        if (operations == null) {
            log.error("Empty operations data!");
            return;
        }

        PgComputerService computerService = wsusGroupsService.getPgComputerService();
        PgComputerReadService computerReadService = wsusGroupsService.getPgComputerReadService();

        // Assign and unassign entries are handled alike. Both lists must be non-null, or
        // Collection::stream throws.
        Stream.of(operations.getAssign(), operations.getUnassign())
                .flatMap(Collection::stream)
                .forEach(groupUid -> wsusGroupsService.getComputerGroupsService().readByUidAndUpdate(
                        groupUid.getUid(), group -> {
                            // Groups that no longer exist are skipped without a log.
                            if (group != null) {
                                // The computer is read again and saved once per group, so each
                                // group change is persisted on its own.
                                PgComputer pgComputer = computerReadService.getComputer(computerId, null);
                                if (pgComputer != null) {
                                    // A per-group status wins over generalStatus. Example: general
                                    // READY and group status null gives SYNCHRONIZING.
                                    GroupStatus privateStatus = groupUid.getStatus();
                                    pgComputer.setComputerToGroupStatus(group,
                                            convertStatus(privateStatus == null ? generalStatus : privateStatus));
                                    computerService.update(pgComputer);
                                } else {
                                    log.warn("Computer is not found during WSUS group operations, Id: {}", computerId);
                                }
                            }
                        })
                );
    }

    /**
     * Converts status instance from one enum to another.
     * ToDo: get rid of dependency between two status enums, move this method to another place.
     */
    private GroupStatus convertStatus(GroupStatus groupStatus) {
        // READY becomes SYNCHRONIZING, the state that a failed replica sync later turns into
        // SYNC_FAILED. Other values, including null, pass through unchanged.
        return (groupStatus == GroupStatus.READY)
                ? GroupStatus.SYNCHRONIZING : groupStatus;
    }

    /**
     * Sets all the data collected during the Assign task.
     * Setting a result to a specific record and somehow making a global finalization to the whole Assign operation.
     */
    void setResultAndFinalizeOperation(WsusGroupActivity activity, boolean result) {
        // A positive value is treated as the endpoint's assign task being finished, and this
        // triggers the global finalisation.
        int removedVal = wsusClientAssignService.removeEndpointIfFinished(activity.getEndpointId());

        if (removedVal > 0) {
            if (result) {
                // The post processor receives the persisted activity returned by the service, not
                // the argument.
                WsusGroupActivity persistedActivity = wsusGroupActivityService.setSingleAssignResult(activity, result);
                if (postProcessor != null) {
                    postProcessor.accept(persistedActivity);
                }
            } else {
                // After a failure the next on-hold activity is released and its endpoint
                // resubmitted. A null result means nothing was waiting.
                WsusGroupActivity onHold = wsusGroupActivityService.removeAndReleaseOnHold(activity);
                if (onHold != null) {
                    wsusClientAssignService.submitEndpoints(Collections.singletonList(onHold.getEndpointId()));
                }
            }
        } else {
            // updating the result of a single activity
            wsusGroupActivityService.setSingleAssignResult(activity, result);
        }
    }
}
