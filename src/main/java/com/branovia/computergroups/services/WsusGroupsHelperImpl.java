/*
 * Keeps computer groups and their WSUS counterparts in step. Creation and deletion set a status on
 * the stored group, depending on whether a primary WSUS endpoint server exists, then call
 * WsusGroupsOperationsHelper. Membership changes arrive as group-to-computers maps. Immediate ones
 * are regrouped per WSUS server and sent in one assignRemoveGroup call, while delayed ones become
 * DelayedTaskExecutor tasks keyed by the wrapped group, with predicates that test for READY.
 * Groups named Unassigned Computers or All Computers are skipped by bulk creation, bulk deletion
 * and delayed tasks.
 */
package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.core.groups.dtos.UidWithStatusDto;
import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.core.groups.dtos.WsusSingleGroupOperationsDto;
import com.branovia.core.groups.services.ComputerWsusId;
import com.branovia.core.groups.services.WsusGroupsOperationsHelper;
import com.branovia.event.util.DelayedTaskExecutor;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.WsusTargeting;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.IdentifiableWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WsusGroupsHelperImpl implements WsusGroupsHelper {
    private WsusGroupsOperationsHelper wsusGroupsOperationsHelper;
    private ComputerGroupsService computerGroupsService;
    private DelayedTaskExecutor delayedTaskExecutor;
    private BranoviaProperties branoviaProperties;

    @Autowired
    public void setWsusGroupsOperations(WsusGroupsOperationsHelper operations) {
        wsusGroupsOperationsHelper = operations;
    }

    @Autowired
    public void setComputerGroupsService(ComputerGroupsService computerGroupsService) {
        this.computerGroupsService = computerGroupsService;
    }

    @Autowired
    public void setDelayedTaskExecutor(DelayedTaskExecutor delayedTaskExecutor) {
        this.delayedTaskExecutor = delayedTaskExecutor;
    }

    @Autowired
    public void setBranoviaProperties(BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }

    @Override
    public ComputerGroup create(ComputerGroup computerGroup) throws PermissionException {
        // There is no WSUS server that is configured to run on the primary
        EndpointServer wsusEndpointServer = wsusGroupsOperationsHelper.getPrimaryWsusEndpointServer();
        // Without a primary WSUS endpoint the group is stored as CREATE_FAILED, otherwise as
        // CREATING; its source is WSUS either way.
        GroupStatus status = wsusEndpointServer == null? GroupStatus.CREATE_FAILED : GroupStatus.CREATING;
        computerGroup.setStatus(status).setSource(ComputerGroupSource.WSUS);
        ComputerGroup group = computerGroupsService.create(computerGroup);

        if (wsusEndpointServer != null) {
            // Registers a retry task on the stored group. One predicate matches CREATE_FAILED and
            // the other matches READY, DELETING or DELETED, and the action re-sends the WSUS
            // create with the delay from getWsusTaskRetryDelaySec.
            delayedTaskExecutor.addTask(
                    new IdentifiableWrapper(group),
                    new DelayedTaskExecutor.Task("create group: " + computerGroup.getName(),
                            g -> ((ComputerGroup) ((IdentifiableWrapper) g).getObject()).getStatus() == GroupStatus.CREATE_FAILED,
                            g -> ((ComputerGroup) ((IdentifiableWrapper) g).getObject()).getStatus() == GroupStatus.READY ||
                                    ((ComputerGroup) ((IdentifiableWrapper) g).getObject()).getStatus() == GroupStatus.DELETING ||
                                    ((ComputerGroup) ((IdentifiableWrapper) g).getObject()).getStatus() == GroupStatus.DELETED,
                            o -> wsusGroupsOperationsHelper.create(group.getName(), group.getDescription())
                    ).setDelaySec(branoviaProperties.getWsusTaskRetryDelaySec()));
        }
        // The create is also sent right away, using the stored group's name and description.
        wsusGroupsOperationsHelper.create(group.getName(), group.getDescription());
        return group;
    }

    @Override
    public void deleteAndChangeStatus(Long id) {
        // There is no WSUS server that is configured to run on the primary
        EndpointServer wsusEndpointServer = wsusGroupsOperationsHelper.getPrimaryWsusEndpointServer();
        // Without a primary WSUS endpoint the group goes straight to DELETED, otherwise to
        // DELETING. The status is saved before the WSUS delete is sent for its uid.
        GroupStatus groupStatus = wsusEndpointServer == null ? GroupStatus.DELETED : GroupStatus.DELETING;

        ComputerGroup group = computerGroupsService.readAndUpdate(id, gr -> gr.setStatus(groupStatus));
        wsusGroupsOperationsHelper.delete(group.getUid());
    }
    //delete and don't change status
    public void deleteNoChangeStatus(String uid) {
        wsusGroupsOperationsHelper.delete(uid);
    }

    /**
     * Both maps must be non-null, and when both are empty nothing is sent. operationIds is filled
     * by convertOperationsDto and passed along with the batches.
     */
    public void updateComputerToGroupAssignment(ComputerGroupOperationsDto computersByGroups) {
        if (computersByGroups.getAdd().isEmpty() && computersByGroups.getRemove().isEmpty()) {
            return;
        }
        Set<ComputerWsusId> operationIds = new HashSet<>();
        List<Pair<Pair<String, WsusTargeting>, WsusGroupOperationsDto>> wsusGroupOperationsDtos = convertOperationsDto(computersByGroups, operationIds);
        wsusGroupsOperationsHelper.assignRemoveGroup(wsusGroupOperationsDtos, operationIds);
    }

    /**
     * Example: add {G1:[A,B]} and remove {G1:[C]}, with A and C on server S1 and B on S2, give S1
     * with G1 assign [A] and unassign [C], and S2 with G1 assign [B]. opIds gets an id for each of
     * A, B and C.
     */
    List<Pair<Pair<String, WsusTargeting>, WsusGroupOperationsDto>> convertOperationsDto(ComputerGroupOperationsDto computersByGroups, Set<ComputerWsusId> opIds) {
        // The signs let one grouping hold both directions: a positive key later means assign and a
        // negative one means unassign.
        int operationAdd = 1;
        int operationRemove = -1;
        // Flattens the input to (group uid, sign, computer) triples, then nests them by (WSUS uid,
        // targeting), by group uid and by sign.
        Map<Pair<String, WsusTargeting>, Map<String, Map<Integer, List<PgComputer>>>> operationsByGroup = Stream.of(
                Pair.of(operationAdd, computersByGroups.getAdd()),
                Pair.of(operationRemove, computersByGroups.getRemove()))
                .flatMap(opPair -> opPair.getRight().entrySet().stream().map(entry -> Triple.of(entry.getKey().getUid(), opPair.getLeft(), entry.getValue())))
                .flatMap(groupOps -> groupOps.getRight().stream().map(comp -> Triple.of(groupOps.getLeft(), groupOps.getMiddle(), comp)))
                .peek(go -> addOperationIds(opIds, go))
                .collect(Collectors.groupingBy(go -> getWsusUidAndTargeting(go.getRight()), Collectors.groupingBy(Triple::getLeft, Collectors.groupingBy(Triple::getMiddle, Collectors.mapping(Triple::getRight, Collectors.toList())))));

        List<Pair<Pair<String, WsusTargeting>, List<WsusSingleGroupOperationsDto>>> wsusGroupOperations = operationsByGroup.entrySet().stream().map(groupOperations -> {
            List<WsusSingleGroupOperationsDto> operationsList = new LinkedList<>();
            Map<String, Map<Integer, List<PgComputer>>> opTriple = groupOperations.getValue();
            for (String groupUid : opTriple.keySet()) {
                // One DTO per group uid per server, carrying at most one assign list and one
                // unassign list of computer uids.
                WsusSingleGroupOperationsDto operations = new WsusSingleGroupOperationsDto();
                for (Map.Entry<Integer, List<PgComputer>> operationEntry : opTriple.get(groupUid).entrySet()) {
                    // A sign map holds at most the two keys, so each setter is called at most once
                    // per group.
                    if (operationEntry.getKey() > 0) {
                        operations.setAssign(getWsusComputerOperationsList(operationEntry.getValue()));
                    } else {
                        operations.setUnassign(getWsusComputerOperationsList(operationEntry.getValue()));
                    }
                }
                operations.setUid(groupUid);
                operationsList.add(operations);
            }
            return Pair.<Pair<String, WsusTargeting>, List<WsusSingleGroupOperationsDto>>of(groupOperations.getKey(), operationsList);
        }).collect(Collectors.toList());
        return wsusGroupOperations.stream().map(pairListEntry -> Pair.of(pairListEntry.getKey(), new WsusGroupOperationsDto().setWsusGroupOperationsList(pairListEntry.getValue()))).collect(Collectors.toList());
    }

    private void addOperationIds(Set<ComputerWsusId> opIds, Triple<String, Integer, PgComputer> go) {
        Pair<String, WsusTargeting> wsusUidAndTargeting = getWsusUidAndTargeting(go.getRight());
        opIds.add(new ComputerWsusId(wsusUidAndTargeting.getLeft(), wsusUidAndTargeting.getRight(), go.getRight().getId()));
    }

    //    falls back to an all-zero WSUS uid when the computer has none
    private Pair<String, WsusTargeting> getWsusUidAndTargeting(PgComputer computer) {
        // Computers with no WSUS uid share the fallback uid, so those with the same targeting fall
        // into one server bucket.
        String wsusUid = computer.getWsusUid();
        WsusTargeting targeting = computer.getWsusTargeting();
        return Pair.<String,WsusTargeting>of((wsusUid == null ? "00000000-0000-0000-0000-000000000000" : wsusUid), targeting);
    }


    private List<UidWithStatusDto> getWsusComputerOperationsList(Collection<PgComputer> computers) {
        return computers.stream().map(PgComputer::getUid).map(uid -> new UidWithStatusDto().setUid(uid)).collect(Collectors.toList());
    }

    /**
     * Special groups are skipped and each other group goes through create, so a
     * PermissionException stops the loop part way.
     */
    public void createGroups(Collection<ComputerGroup> groups) throws PermissionException {
        for( ComputerGroup group: groups) {
            if (specialGroup(group.getName())) continue;
            create(group);
        }
    }

    /**
     * Sends the WSUS delete for each non-special group without touching its stored status.
     */
    public void deleteNoChangeStatus(Collection<ComputerGroup> groups) {
        for (ComputerGroup g: groups) {
            if (specialGroup(g.getName())) continue;
            deleteNoChangeStatus(g.getUid());
        }
    }

    public void setDelayedAddTask(ComputerGroup group, Collection<PgComputer> computers) {
        if (specialGroup(group.getName())) {
            return;
        }
        // The map is built when the task runs, from the group object the wrapper holds then,
        // paired with the computers captured now.
        setDelayedTask(group, createOperationBuilderFunction(computers, map -> new ComputerGroupOperationsDto().setAdd(map)));
    }

    public void setDelayedRemoveTask(ComputerGroup group, Collection<PgComputer> computers) {
        if (specialGroup(group.getName())) {
            return;
        }

        setDelayedTask(group, createOperationBuilderFunction(computers, map -> new ComputerGroupOperationsDto().setRemove(map)));
    }


    @Override
    public void createGroupOperationActions(ComputerGroupOperationsDto immediateOperations, ComputerGroupOperationsDto delayedOperations) {
        // Immediate operations are sent now; each delayed group gets its own task, with additions
        // and removals registered separately.
        updateComputerToGroupAssignment(immediateOperations);
        delayedOperations.getAdd().entrySet().forEach(e -> setDelayedAddTask(e.getKey(), e.getValue()));
        delayedOperations.getRemove().entrySet().forEach(e -> setDelayedRemoveTask(e.getKey(), e.getValue()));
    }

    private Function<ComputerGroup, ComputerGroupOperationsDto> createOperationBuilderFunction(Collection<PgComputer> computers, Function<Map<ComputerGroup, Collection<PgComputer>>, ComputerGroupOperationsDto> operationBulder) {
        return group -> operationBulder.apply(createMap(group, computers));
    }

    private boolean specialGroup(String name) {
        return "Unassigned Computers".equals(name) || "All Computers".equals(name);
    }


    private void setDelayedTask(ComputerGroup group, Function<ComputerGroup, ComputerGroupOperationsDto> operations) {
        // The same READY test fills both predicate slots of the task, unlike the create retry
        // task.
        Predicate<Object> startStopCondition = g ->  ((ComputerGroup) ((IdentifiableWrapper) g).getObject()).getStatus() == GroupStatus.READY;
        delayedTaskExecutor.addTask(
                new IdentifiableWrapper(group),
                new DelayedTaskExecutor.Task("Delayed computer operations for group:  " + group.getName(),
                        startStopCondition, startStopCondition,
                        o -> updateComputerToGroupAssignment(operations.apply(((ComputerGroup) ((IdentifiableWrapper) o).getObject())))
                )
        );
    }

    /**
     * A fresh single-entry HashMap per call, so each built DTO holds only this group.
     */
    private Map<ComputerGroup, Collection<PgComputer>> createMap(ComputerGroup group, Collection<PgComputer> computers) {
        Map<ComputerGroup, Collection<PgComputer>> map = new HashMap<>();
        map.put(group, computers);
        return map;
    }
}
