/*
 * Coordinates WSUS computer-group work: it creates and deletes groups through the primary WSUS
 * endpoint server, assigns computers to groups and removes them, and brings replica WSUS servers
 * in line with the primary. Any operation that cannot start at once is queued on the
 * DelayedTaskExecutor to retry when the endpoint server is powered and connected. Assign/remove
 * requests are split by targeting. Client-targeted entries become per-computer commands submitted
 * to endpoints, and other entries go to the WSUS server resolved from their UID; each computer's
 * progress is stored as a WsusGroupActivity. Results return through the event listeners and the
 * task-result listeners wired in the constructor, which finish activities, trigger client or
 * replica sync, update group and computer statuses and write audit entries.
 */
package com.branovia.core.groups.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.groups.dtos.ClientGroupOperationsDto;
import com.branovia.core.groups.dtos.WsusAssignCommand;
import com.branovia.core.groups.dtos.WsusCrudGroupDto;
import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.core.groups.events.WsusComputersAssignEvent;
import com.branovia.core.groups.events.WsusGroupChangeEvent;
import com.branovia.event.AsyncContext;
import com.branovia.event.util.DelayedTaskExecutor;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.WsusTargeting;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.utils.ConcurrentDataJoin;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.model.GroupStatus.SYNCHRONIZING;
import static com.branovia.model.GroupStatus.SYNC_FAILED;
import static com.branovia.patchgovernance.entities.WsusTargeting.CLIENT;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

@Component
public class WsusGroupsOperationsHelperImpl implements WsusGroupsOperationsHelper, WsusEventsProcessor {
    private static final Logger log = LoggerFactory.getLogger(WsusGroupsOperationsHelperImpl.class);
    /**
     * Minutes after a delete is queued as a delayed task before that task is dropped and the group
     * is marked DELETED anyway.
     */
    private static final int FORCE_DELETE_DELAY_MIN = 10;
    private final WsusGroupsService wsusGroupsService;
    private final PgWsusServerService wsusServerService;
    private final AsyncContext asyncContext;
    private final WsusClientAssignService wsusClientAssignService;
    private final WsusClientCommunicateService wsusClientCommunicateService;
    private final WsusGroupActivityService activityService;
    private final LogService logService;
    private final AuthorizationService authorizationService;
    private final DelayedTaskExecutor delayedTaskExecutor;
    private final ThreadPoolTaskScheduler scheduler;
    private EndpointServerService endpointServerService;

    /**
     * Stores the dependencies and wires the result chain. A finished client assignment calls
     * postAssignForClientTargeted, which submits the endpoint for client communication, and a
     * finished client sync calls startReplicaSync. Each listener gets its post-processor before it
     * is registered with its service.
     */
    @Autowired
    public WsusGroupsOperationsHelperImpl(WsusGroupsService wsusGroupsService, PgWsusServerService wsusServerService,
                                          AsyncContext asyncContext, WsusClientAssignService wsusClientAssignService,
                                          ClientAssignListener clientAssignListener,
                                          ClientSyncResultListener syncResultListener,
                                          WsusClientCommunicateService wsusClientCommunicateService,
                                          WsusGroupActivityService activityService, LogService logService,
                                          AuthorizationService authorizationService,
                                          DelayedTaskExecutor delayedTaskExecutor,
                                          @Qualifier("monitoringScheduler") ThreadPoolTaskScheduler scheduler,
                                          EndpointServerService endpointServerService) {
        this.wsusGroupsService = wsusGroupsService;
        this.wsusServerService = wsusServerService;
        this.asyncContext = asyncContext;
        this.wsusClientAssignService = wsusClientAssignService;
        this.wsusClientCommunicateService = wsusClientCommunicateService;
        this.activityService = activityService;
        this.authorizationService = authorizationService;
        this.delayedTaskExecutor = delayedTaskExecutor;
        this.scheduler = scheduler;
        this.endpointServerService = endpointServerService;
        clientAssignListener.setPostProcessor(this::postAssignForClientTargeted);
        wsusClientAssignService.setTaskResultListener(clientAssignListener);
        syncResultListener.setPostProcessor(this::startReplicaSync);
        wsusClientCommunicateService.setTaskResultListener(syncResultListener);
        this.logService = logService;
    }

    /**
     * Tries to start creation on the primary WSUS endpoint server. A false return means it did not
     * start, so a retry task is queued whose action calls create again with the same arguments.
     * Both conditions check isOkPoweredAndConnected, and the Triple of server, "create" and name
     * keys the task in the executor.
     */
    public void create(String name, String description) {
        EndpointServer endpointServer = getPrimaryWsusEndpointServer();
        if (!wsusGroupsService.create(name, description, endpointServer)) {
            log.warn("WSUS group create could not be started for group {}, setting delayed task", name);
            delayedTaskExecutor.addTask(endpointServer,  new DelayedTaskExecutor.Task(
                    "Create WSUS group: " + name,
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    o -> wsusGroupsService.create(name, description, (EndpointServer) o)
            ).setDiscriminator(Triple.of(endpointServer, "create", name)));
        }
    }

    /**
     * Deletion works like create, but a queued delete also gets a timer so the group does not stay
     * in its current status if the endpoint server never becomes available.
     */
    public void delete(String uid) {
        EndpointServer endpointServer = getPrimaryWsusEndpointServer();
        if (!wsusGroupsService.delete(uid, endpointServer)) {
            log.warn("WSUS group delete could not be started for group {}, setting delayed task", uid);
            // Kept in a local because the scheduled cleanup below must remove the delayed task by
            // this exact key.
            Triple<EndpointServer, String, String> discriminator = Triple.of(endpointServer, "delete", uid);
            delayedTaskExecutor.addTask(endpointServer,  new DelayedTaskExecutor.Task(
                    "Delete WSUS group: " + uid,
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    o -> wsusGroupsService.delete(uid, (EndpointServer) o)
            ).setDiscriminator(discriminator));
            // After the timeout, drop the delayed task and forcefully mark the group as deleted
            scheduler.schedule(()-> {
                // Runs whether or not the delayed delete has already executed. It removes any
                // pending retry, then sets DELETED on the group if a group with this UID is still
                // found.
                delayedTaskExecutor.removeTask(endpointServer, discriminator);
                wsusGroupsService.getComputerGroupsService().readByUidAndUpdate(uid, group -> {
                    log.warn("Forcefully deleting computer group on deletion timeout: {}", group);
                    if (group != null) {
                        group.setStatus(GroupStatus.DELETED);
                    }
                });

            }, DateUtils.addMinutes(new Date(), FORCE_DELETE_DELAY_MIN));
        }
    }

    /**
     *
     * @param wsusGroupOperationsDtos collection of group operations keyed by WSUS UID and targeting
     * @param opIds set of pairs {@link ComputerWsusId} of computer ID, its WSUS ID and targeting
     */
    @Transactional
    public void assignRemoveGroup(Collection<Pair<Pair<String, WsusTargeting>, WsusGroupOperationsDto>> wsusGroupOperationsDtos,
                                  Set<ComputerWsusId> opIds) {
        // Merges, per computer ID, the client-targeted commands from every operation entry.
        // computeIfAbsent appends, so a computer named in several entries collects all its
        // commands in one list.
        Map<Long, List<WsusAssignCommand>> clientTargetingCommands = new HashMap<>();
        for (Pair<Pair<String, WsusTargeting>, WsusGroupOperationsDto> op : wsusGroupOperationsDtos) {
            // Only CLIENT targeting is converted here; every other entry is launched on its WSUS
            // server at the end of this method.
            if (op.getKey().getRight() == CLIENT) {
                convertGroupOperationsForClients(op.getValue()).forEach(
                        (k, v) -> clientTargetingCommands.computeIfAbsent(k, k1->new LinkedList<>()).addAll(v)
                );
            }
        }
        // Activities are built and saved before endpoints are submitted, so the on-hold flag below
        // can be set on the saved objects.
        List<WsusGroupActivity> currentActivities = createActivityStatus(opIds, clientTargetingCommands);
        // Collecting into a set means each endpoint is submitted once, even when several commands
        // point to it.
        Set<Long> epIds = clientTargetingCommands.values().stream().flatMap(Collection::stream).
                map(WsusAssignCommand::getEndpointId).collect(Collectors.toSet());
        // submitEndpoints returns the endpoints it put on hold. Their activities are flagged here
        // and resubmitted later by updateComputerStatuses, once removeAllAndReleaseOnHold releases
        // them.
        Set<Long> onHoldIds = wsusClientAssignService.submitEndpoints(epIds);
        currentActivities.stream().filter(act->onHoldIds.contains(act.getEndpointId())).
                forEach(act->act.setOnHold(true));
        // Each non-client entry resolves the endpoint server of its WSUS (primary or replica) and
        // is launched with the same shared activity list.
        wsusGroupOperationsDtos.stream().
                filter(go->WsusTargeting.CLIENT != go.getLeft().getRight()).
                map(go->Triple.of(
                        resolveWsusEndpointServer(go.getLeft()), go.getLeft().getRight(), go.getRight())
                ).forEach(go->launchWsusServerOperation(go, currentActivities));
    }

    /**
     * Builds one activity per computer/command pair. The lookup uses only the computer ID, which
     * returns null when there is no client command; that computer then gets a single activity
     * without an endpoint ID or operations. For example, with opIds computer 7 (CLIENT) and
     * computer 9 (server), and a map of 7 → [command for endpoint 3], the result is an activity
     * for 7 with endpoint 3 and JSON operations, plus a bare activity for 9.
     */
    private List<WsusGroupActivity> createActivityStatus(Set<ComputerWsusId> opIds,
                                                                 final Map<Long, List<WsusAssignCommand>> clientTargetingCommands) {
        // One mapper is created per call and reused for every command's JSON conversion.
        ObjectMapper objectMapper = new ObjectMapper();
        List<WsusGroupActivity> operations = opIds.stream().flatMap(
                opId -> {
                    List< WsusAssignCommand > wsusAssignCommands = clientTargetingCommands.get(opId.getComputerId());
                    if (wsusAssignCommands == null) {
                        return Collections.singletonList(new WsusGroupActivity().
                                setComputerId(opId.getComputerId()).
                                setTargeting(opId.getTargeting()).setWsusId(opId.getWsusUid())).stream();
                    } else {
                        return wsusAssignCommands.stream().map(
                                assignCommand -> new WsusGroupActivity().
                                        setComputerId(assignCommand.getComputerId()).
                                        setEndpointId(assignCommand.getEndpointId()).
                                        setTargeting(opId.getTargeting()).setWsusId(opId.getWsusUid()).
                                        setOperations(convertToString(objectMapper, assignCommand.getOperationsDto()))
                        );
                    }
                }
        ).collect(Collectors.toList());
        // The list returned by saveAll is what callers keep and flag.
        return activityService.saveAll(operations);
    }

    /**
     * Serialises the client operations to JSON; on a JsonProcessingException it logs and returns
     * null, so the activity keeps null operations.
     */
    private String convertToString(ObjectMapper objectMapper, ClientGroupOperationsDto operationsDto) {
        try {
            return objectMapper.writeValueAsString(operationsDto);
        } catch (JsonProcessingException e) {
            log.error("Cannot convert object to String");
        }
        return null;
    }

    /**
     * A null endpoint server, from an unknown WSUS UID or a server without an endpoint, is only
     * logged. If the start returns false, a retry task is queued with the same DTO and activity
     * list; unlike create and delete it sets no discriminator.
     */
    private void launchWsusServerOperation(Triple<EndpointServer, WsusTargeting, WsusGroupOperationsDto> groupOperations,
                                           List<WsusGroupActivity> currentActivities) {
        EndpointServer endpointServer = groupOperations.getLeft();
        if (endpointServer != null) {
            if (!wsusGroupsService.assignRemoveGroup(
                        groupOperations.getRight(), endpointServer, currentActivities)
            ) {
                log.warn("WSUS group assign could not be started, setting delayed task");
                delayedTaskExecutor.addTask(endpointServer, new DelayedTaskExecutor.Task(
                        "Assign/remove WSUS groups",
                        ep -> ((EndpointServer) ep).isOkPoweredAndConnected(),
                        ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                        o -> wsusGroupsService.assignRemoveGroup(groupOperations.getRight(), (EndpointServer) o,
                                currentActivities)
                ));
            }
        } else {
            log.warn("Found WSUS group assign/remove operation without endpoint server");
        }
    }

    /**
     * Called per activity once a client-targeted assignment finishes; submitting the endpoint for
     * client communication leads, through the sync listener, to startReplicaSync.
     */
    private void postAssignForClientTargeted(WsusGroupActivity activity) {
        wsusClientCommunicateService.submitEndpoints(Collections.singletonList(activity.getEndpointId()));
    }

    @Override
    @Transactional
    public void startReplicaSync(Collection<WsusGroupActivity> wsusGroupActivities) {
        asyncContext.runAsSystemUser(()-> wsusGroupActivities.stream()
                .collect(Collectors.groupingBy(WsusGroupActivity::getWsusId)).forEach((wsusId, activities) -> {
                    if (PgComputer.ofPrimaryWsus(wsusId)) {
                        updateComputerStatuses(GroupStatus.READY, activities);
                    } else {
                        PgWsusServer wsusServer = wsusServerService.readByUid(wsusId);
                        if (wsusServer != null) {
                            // No collector is passed, and queuing of multiple tasks is disallowed
                            // for this per-activity sync.
                            syncReplica((replicaWsusId, status) -> updateComputerStatuses(status, activities), wsusServer, null, false);
                        } else {
                            log.error("Wsus Replica object not found for UID: {}", wsusId);
                        }
                    }
                }));
    }

    /**
     * Only computers still in SYNCHRONIZING move to the given status. The activities are then
     * removed, and any activities that were on hold are released and their endpoints resubmitted
     * for assignment, which keeps queued work for those endpoints moving.
     */
    private void updateComputerStatuses(GroupStatus groupStatus, Collection<WsusGroupActivity> wsusGroupActivities) {
        List<Long> ids = wsusGroupActivities.stream().map(WsusGroupActivity::getComputerId).collect(Collectors.toList());
        wsusGroupsService.getPgComputerService().updateComputerGroupStatusByStatus(SYNCHRONIZING, groupStatus, ids);
        List<WsusGroupActivity> onHold = activityService.removeAllAndReleaseOnHold(wsusGroupActivities);
        if (!onHold.isEmpty()) {
            wsusClientAssignService.submitEndpoints(onHold.stream().map(
                    WsusGroupActivity::getEndpointId).collect(Collectors.toList()));
        }
    }

    /**
     * Handles server-targeted results: resolves an endpoint per activity, drops those that cannot
     * be resolved, and submits the rest for client sync.
     */
    private void postAssignForServerTargeted(Collection<WsusGroupActivity> activities){
        if (activities == null || activities.isEmpty()) {
            return;
        }
        wsusClientCommunicateService.submitEndpoints(
                activities.stream().map(this::resolveEndpointId).filter(Objects::nonNull).collect(Collectors.toList())
        );
    }

    /**
     * If the activity already has an endpoint ID, that server is read and checked. Otherwise the
     * endpoint comes from the activity's computer and is stored on the activity. In both cases the
     * activity is saved and the ID is returned even when the server is disconnected; only the sync
     * result is marked false. A missing computer or endpoint yields null.
     */
    private Long resolveEndpointId(WsusGroupActivity activity){
        if (activity.getEndpointId()!=null) {
            EndpointServer endpointServer =  endpointServerService.readByIdNotSecuredAndVerifyExistence(activity.getEndpointId());
            setWsusClientSyncResultForNotConnectedEndpointServer(activity, endpointServer);
            activityService.update(activity);
            return activity.getEndpointId();
        }
        PgComputer computer = wsusGroupsService.getPgComputerReadService().readById(activity.getComputerId());
        if (computer == null) {
            log.error("Computer not found by ID: {}", activity.getComputerId());
            return null;
        }
        EndpointServer endpointServer = computer.getEndpointServer();
        if (endpointServer == null) {
            log.error("Endpoint is null for the computer: {}", computer);
            return null;
        }
        activity.setEndpointId(endpointServer.getId());
        setWsusClientSyncResultForNotConnectedEndpointServer(activity, endpointServer);
        activityService.update(activity);
        return endpointServer.getId();
    }

    /**
     * Only sets the sync result to false when the server is not connected; a connected server
     * leaves the existing value untouched.
     */
    private static void setWsusClientSyncResultForNotConnectedEndpointServer(WsusGroupActivity activity, EndpointServer endpointServer) {
        if (!endpointServer.isOkPoweredAndConnected()) {
            log.error("Endpoint Server [id={}, name={}] is not connected. " +
                    "WSUS Client Synchronization operation will not be performed", endpointServer.getId(), endpointServer.getName());
            activity.setSyncResult(false);
        }
    }

    public EndpointServer getPrimaryWsusEndpointServer() {
        return wsusGroupsService.getPrimaryWsusEndpointServer();
    }

    @Override
    @EventListener
    public void onWsusGroupOperationResult(WsusGroupChangeEvent event) {
        WsusCrudGroupDto groupDto = event.getObject();
        // Enum valueOf throws IllegalArgumentException if the DTO status is not a GroupStatus
        // name.
        GroupStatus status = GroupStatus.valueOf(groupDto.getStatus());

        // Only READY and DELETED trigger replica sync. Each replica result status is written to
        // the persisted group, and multiple queued tasks are allowed.
        if (GroupStatus.READY == status || GroupStatus.DELETED == status) {
            syncReplicasWithPrimary((wsusId, s) -> updateGroupFromDto(groupDto, s), true);
        }

        if (GroupStatus.READY == status) {
            logService.auditByLoggedInUser(
                    message("log.computer-group.wsus.group.ready", groupDto.getName()),
                    message("log.computer-group.wsus.group.ready.details")
            );
        }
        if (GroupStatus.DELETED == status) {
            logService.auditByLoggedInUser(
                    message("log.computer-group.wsus.group.deleted", groupDto.getName()),
                    message("log.computer-group.wsus.group.deleted.details")
            );
        }
        // A failed create is written as an ERROR log entry tied to the logged-in user, not as an
        // audit entry.
        if (GroupStatus.CREATE_FAILED == status) {
            logService.log(
                    LogLevel.ERROR,
                    message("log.computer-group.wsus.group.created.failed", groupDto.getName(), groupDto.getAction()),
                    message("log.computer-group.wsus.group.created.failed.details"),
                    authorizationService.readLoggedInUser()
            );
        }
    }

    @Override
    @EventListener
    public void onWsusGroupAssignmentResult(WsusComputersAssignEvent event) {
        // Marks the activities of the event's task as successful and returns them. An empty list
        // means no activity belongs to this task, so nothing further runs, including the audit
        // below.
        List<WsusGroupActivity> activities = activityService.setGroupAssignResult(event.getTaskId(), true);
        if (activities.isEmpty()) {
            return;
        }
        // On the primary WSUS the activities are finished right away; otherwise client sync is triggered first
        String wsusId = activities.get(0).getWsusId();
        if (PgComputer.ofPrimaryWsus(wsusId)) {
            updateComputerStatuses(GroupStatus.READY, activities);
        } else {
            postAssignForServerTargeted(activities);
        }

        WsusGroupOperationsDto groupOperationsDto = event.getObject();
        groupOperationsDto.getWsusGroupOperationsList().forEach(groupOperationDto -> {
            // Computed per group operation: "assigned" if the assign list is non-empty, then
            // replaced by "unassigned" if the unassign list is non-empty. When both are non-empty,
            // "unassigned" is audited; when both are empty, nothing is audited.
            String action = null;
            if (!CollectionUtils.isEmpty(groupOperationDto.getAssign())) {
               action = "assigned";
            }

            if (!CollectionUtils.isEmpty(groupOperationDto.getUnassign())) {
                action = "unassigned";
            }
            if (StringUtils.hasText(action)) {
                logService.auditByLoggedInUser(
                        String.format("WSUS group %s is %s", groupOperationDto.getUid(), action),
                        groupOperationsDto.getMessage()
                );
            }
        });
    }



    /**
     * <p>
     *     Starts a {@linkplain #syncReplica synchronization} with the primary WSUS server
     *     for every replica {@linkplain PgWsusServer WSUS server}, collecting the results per replica.
     * </p>
     */
    @Transactional
    public void syncReplicasWithPrimary(BiConsumer<Long, GroupStatus> groupStatusPerWsusIdUpdater, Boolean allowMultipleQueuedTasks) {
        // Every replica ID is registered in a first pass, before any sync starts in the second, so
        // the collector knows the full set of expected replicas before the first result arrives.
        ConcurrentDataJoin<Long, GroupStatus> replicaSyncStatusCollector = new ConcurrentDataJoin<>();

        // With no replicas, nothing is registered or started, and the updater is never called.
        List<PgWsusServer> replicas = wsusServerService.readReplicas();

        for (PgWsusServer ws : replicas) {
            replicaSyncStatusCollector.register(ws.getId());
        }

        for (PgWsusServer ws : replicas) {
            syncReplica(groupStatusPerWsusIdUpdater, ws, replicaSyncStatusCollector, allowMultipleQueuedTasks);
        }
    }

    /**
     * <p>
     *     Synchronizes all replica {@linkplain PgWsusServer WSUS servers} with the primary WSUS server and
     *     updates groups and computers still in {@code SYNCHRONIZING} or {@code SYNC_FAILED} status with the result.
     * </p>
     */
    @Override
    @Transactional
    public void syncAllReplicasWithPrimary() {
        ComputerGroupsService computerGroupsService = wsusGroupsService.getComputerGroupsService();
        PgComputerService pgComputerService = wsusGroupsService.getPgComputerService();

        // Ignores the replica ID: each replica result moves every group that is in SYNCHRONIZING
        // or SYNC_FAILED to that result status.
        BiConsumer<Long, GroupStatus> groupStatusPerWsusDsIdUpdater = (wsusId, status) -> {
            computerGroupsService.updateGroupStatusByStatus(SYNCHRONIZING, status);
            computerGroupsService.updateGroupStatusByStatus(SYNC_FAILED, status);
        };
        // Unlike the group updater, this one is limited to the computers that target the reporting
        // replica.
        BiConsumer<Long, GroupStatus> pgComputerGroupStatusPerWsusDsIdUpdater = (wsusId, groupStatus) -> {
            List<Long> pgComputerIds = pgComputerService.getPgComputerIdsTargetingToPgWsusServerByWsusId(wsusId);
            pgComputerService.updateComputerGroupStatusByStatus(SYNCHRONIZING, groupStatus, pgComputerIds);
            pgComputerService.updateComputerGroupStatusByStatus(SYNC_FAILED, groupStatus, pgComputerIds);
        };
        // andThen runs the group update before the computer update for each replica result;
        // queuing of multiple tasks is disallowed here.
        syncReplicasWithPrimary(groupStatusPerWsusDsIdUpdater.andThen(pgComputerGroupStatusPerWsusDsIdUpdater), false);
    }

    /**
     * <p>
     *     Starts synchronization of the WSUS groups on the replica {@code ws} with the primary WSUS server.
     *     If it cannot be started now, a delayed task is queued for the replica's endpoint server.
     * </p>
     *
     * @return whether the synchronization was started
     */
    public boolean syncReplica(BiConsumer<Long, GroupStatus> groupStatusPerWsusIdUpdater,
                               PgWsusServer ws,
                               ConcurrentDataJoin<Long, GroupStatus> replicaSyncStatusCollector,
                               Boolean allowMultipleQueuedTasks) {
        // The endpoint server is re-read from the database to get its current state. If it is
        // gone, the method returns false without queuing a retry. A replica without an endpoint
        // server passes null on to the sync call and the queue.
        EndpointServer endpointServer = ws.getEndpointServer();
        if (endpointServer != null) {
            try {
                endpointServer = wsusServerService.getEndpointService().readByIdNotSecuredAndVerifyExistence(endpointServer.getId());
            } catch (EntityNotFoundException e) {
                log.error("WSUS endpoint server unexpectedly not found in DB: {}", endpointServer);
                return false;
            }
        }
        // The listener carries the replica ID, the updater and the collector; the collector is
        // null when called from startReplicaSync.
        boolean started = wsusGroupsService.syncBetweenGeneralAndReplica(
                endpointServer,
                new ReplicaTaskResultListener(ws.getId(), groupStatusPerWsusIdUpdater, asyncContext, replicaSyncStatusCollector),
                allowMultipleQueuedTasks
        );
        if (!started) {
            log.warn("WSUS replica sync could not be started for {}, setting delayed task", ws);
            // The retry action calls this method again, so it re-reads the endpoint server and can
            // queue another task if the start fails once more.
            delayedTaskExecutor.addTask(endpointServer,  new DelayedTaskExecutor.Task(
                    "synchronize WSUS groups with " + ws.getFullDomainName(),
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    ep -> ((EndpointServer)ep).isOkPoweredAndConnected(),
                    o -> syncReplica(groupStatusPerWsusIdUpdater, ws, replicaSyncStatusCollector, allowMultipleQueuedTasks)
            ));
        }
        return started;
    }

    /**
     * A missing persisted group is expected after a delete (the DELETED event also triggers sync),
     * so it is logged at info level and skipped.
     */
    private void updateGroupFromDto(WsusCrudGroupDto groupDto, GroupStatus resultStatus) {
        wsusGroupsService.updatePersistedGroup(groupDto, group -> {
            if (group == null) {
                log.info("Persisted WSUS group with the name '{}', uid '{}' does not exist, assuming WSUS sync after group delete",
                        groupDto.getName(), groupDto.getUid());
                return;
            }
            group.setStatus(resultStatus);
        });
    }

    /**
     * CLIENT keys have no WSUS endpoint and return null. A primary UID resolves through
     * getWsusMaster, any other UID is looked up as a replica, and an unknown server yields null.
     */
    private EndpointServer resolveWsusEndpointServer(Pair<String, WsusTargeting> operationKey) {
        if (operationKey.getRight() == CLIENT) {
            return null;
        }
        String wsusUid = operationKey.getLeft();
        PgWsusServer wsusServer =  PgComputer.ofPrimaryWsus(wsusUid)
                ?wsusServerService.getWsusMaster() : wsusServerService.readByUid(wsusUid);
        return wsusServer==null?null:wsusServer.getEndpointServer();
    }

    /**
     * Builds a computer UID → operation → group UIDs map, then one command per computer. For
     * example, if group G1 assigns computers A and B and group G2 unassigns A, the result is A:
     * {assign:[G1], unassign:[G2]} and B: {assign:[G1]}.
     */
    Map<Long, List<WsusAssignCommand>> convertGroupOperationsForClients(
            WsusGroupOperationsDto groupOperationsDto) {
        Map<String, Map<String, List<String>>> groupedByComputerAndOperation = groupOperationsDto.
                getWsusGroupOperationsList().stream().flatMap(
                wgo->Stream.of(Pair.of("assign", wgo.getAssign()), Pair.of("unassign", wgo.getUnassign())).
                        flatMap(opPair->opPair.getRight().stream().map(compOp->compOp.getUid()).
                                map(compUid-> Triple.of(wgo.getUid(), opPair.getLeft(), compUid))
                        )
        ).collect(groupingBy(Triple::getRight, groupingBy(Triple::getMiddle,
                mapping(Triple::getLeft, toList()))));
        // Each computer UID is resolved preferring a non-deleted computer. Computers not found or
        // without an endpoint server are dropped, and the rest are grouped by computer ID, so two
        // UIDs resolving to one computer share a list.
        return groupedByComputerAndOperation.entrySet().stream().map(entry->{
            PgComputer computer = wsusGroupsService.getPgComputerService().readByUidPreferringNotDeleted(entry.getKey());
            if (computer == null || computer.getEndpointServer()==null) {
                return null;
            }
            return new WsusAssignCommand().setUid(computer.getUid()).setComputerId(computer.getId()).
                    setEndpointId(computer.getEndpointServer().getId()).setOperationsDtoFromMap(entry.getValue());
        }).filter(Objects::nonNull).collect(groupingBy(WsusAssignCommand::getComputerId));
    }
}
