/*
 * Handles the output and failure callbacks of the replica sync agent task. It loads the activities
 * tied to the task item and reports the task end for each activity's endpoint. On a reported
 * failure it also marks the computer's synchronizing group statuses as failed. It then stores the
 * sync result. Activities that setSyncResult returns are passed to an optional postProcessor.
 * After a failure on an endpoint that has hit its iteration limit, the first on-hold activity
 * found for the involved computers is submitted for a new assign run.
 */
package com.branovia.core.groups.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerReadService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Listener for the call back received from the WSUS client update script,
 * basically which was called to run replica sync after group changes.
 */
@Component
public class ClientSyncResultListener extends TaskResultListener {
    private static final Logger log = LoggerFactory.getLogger(ClientSyncResultListener.class);

    private final PgComputerReadService computerService;
    private final WsusClientCommunicateService clientCommunicateService;
    private final WsusClientAssignService clientAssignService;
    private final WsusGroupActivityService groupActivityService;

    /**
     * Optional; when null, the activities returned by setSyncResult are not forwarded anywhere.
     */
    private Consumer<Collection<WsusGroupActivity>> postProcessor;

    /**
     * Proxied reference to this bean, so that the callbacks run within their transactions.
     */
    @Autowired
    @Lazy
    private ClientSyncResultListener self;

    @Autowired
    public ClientSyncResultListener(PgComputerReadService computerService,
                                    WsusClientCommunicateService clientCommunicateService,
                                    WsusClientAssignService clientAssignService,
                                    WsusGroupActivityService groupActivityService) {
        this.computerService = computerService;
        this.clientCommunicateService = clientCommunicateService;
        this.clientAssignService = clientAssignService;
        this.groupActivityService = groupActivityService;
    }

    /**
     * Sets post processor callback.
     */
    public void setPostProcessor(Consumer<Collection<WsusGroupActivity>> postProcessor) {
        this.postProcessor = postProcessor;
    }

    @Override
    public BiConsumer<Long, String> getOnFileOutput() {
        // References are bound to the lazy proxy rather than this, since a direct self-call would
        // bypass the @Transactional handling of onOutput and onFail.
        return self::onOutput;
    }

    @Override
    public BiConsumer<Long, String> getOnFail() {
        return self::onFail;
    }

    /**
     * Callback for when the replica sync was failed on particular client.
     * @param wsusGroupActivities Activities which were made for client.
     * @param message failure message
     */
    public void onFail(List<WsusGroupActivity> wsusGroupActivities, String message) {
        // Only the first activity's computer is read, so the list must be non-empty; an empty list
        // throws IndexOutOfBoundsException.
        Long computerId = wsusGroupActivities.get(0).getComputerId();
        PgComputer computer = computerService.readById(computerId);
        log.error("Failed Computer/WSUS sync for computer: {}, message: {}", computer, message);
        if (computer != null) {
            // Only statuses still in SYNCHRONIZING become SYNC_FAILED. The change is made on the
            // loaded entity with no explicit save in this method.
            computer.getGroupStatuses().stream()
                    .filter(cts -> cts.getStatus() == GroupStatus.SYNCHRONIZING)
                    .forEach(cts -> cts.setStatus(GroupStatus.SYNC_FAILED));
        } else {
            log.warn("Failed to find a persisted computer with ID: {}", computerId);
        }

        reportTaskEnd(wsusGroupActivities, false);
        setResultAndJoinClientOperation(wsusGroupActivities, false);
    }

    @Transactional
    public void onFail(Long atiId, String message) {
        List<WsusGroupActivity> activities = groupActivityService.readBySyncTaskItemId(atiId);
        onFail(activities, message);
    }

    /**
     * Sets all the data collected during the replica sync task.
     */
    void setResultAndJoinClientOperation(List<WsusGroupActivity> activities, boolean success) {
        List<WsusGroupActivity> activitiesToSync = groupActivityService.setSyncResult(activities, success);

        if (!activitiesToSync.isEmpty()) {
            log.info("Starting ClientSyncResult task listener post processor. Wsus Replica Sync will be done");
            if (postProcessor != null) {
                postProcessor.accept(activitiesToSync);
            }
        } else {
            log.info("There are none Wsus Group Activities to be called by ClientSyncResult task listener post processor. Wsus Replica Sync will not be done");
        }

        // The iteration check uses only the first activity's endpoint. An on-hold activity is
        // resubmitted only when the sync failed and this check is true, so a success never
        // triggers it.
        boolean failedByCount = clientCommunicateService.findFailedByIterationCount(activities.get(0).getEndpointId());

        if (failedByCount && !success) {
            // Computers are checked in list order and the search stops at the first next on-hold
            // activity found, so at most one endpoint is resubmitted.
            Optional<WsusGroupActivity> onHold = activities.stream()
                    .map(activity -> groupActivityService.retrieveNextOnHold(activity.getComputerId()))
                    .filter(Objects::nonNull)
                    .findFirst();

            onHold.ifPresent(wsusGroupActivity -> clientAssignService.submitEndpoints(
                    Collections.singletonList(wsusGroupActivity.getEndpointId())));
        }
    }

    /**
     * Callback for when the replica sync task on particular client has produced its output.
     */
    @Transactional
    public void onOutput(Long atiId, String output) {
        List<WsusGroupActivity> activities = groupActivityService.readBySyncTaskItemId(atiId);

        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, String> result;
        try {
            // The raw Map is read expecting string values under status and message. Any status
            // other than OK, including a missing one, goes to the failure path.
            result = objectMapper.readValue(output, Map.class);
            String status = result.get("status");

            if ("OK".equals(status)) {
                log.info("Wsus Group Activity synс task [{}] finished successfully.", atiId);
                reportTaskEnd(activities, true);
                setResultAndJoinClientOperation(activities, true);
            } else {
                onFail(activities, result.get("message"));
            }
        } catch (Exception e) {
            // Unparseable output reports failure and stores a failed result but, unlike onFail,
            // leaves the computer's group statuses unchanged.
            log.error("Failed to process JSON output: " + output, e);
            reportTaskEnd(activities, false);
            setResultAndJoinClientOperation(activities, false);
        }
    }

    /**
     * Reports accomplished task for the whole group of activities,
     * which were aiming the same endpoint.
     */
    private void reportTaskEnd(List<WsusGroupActivity> activities, boolean result) {
        // Reports once per activity, so three activities on the same endpoint produce three
        // reportTaskEnd calls for that endpoint.
        activities.forEach(wga -> clientCommunicateService.reportTaskEnd(wga.getEndpointId(), result));
    }
}
