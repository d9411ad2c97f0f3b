/*
 * Sorts the group membership changes recorded on computers into four group-to-computers maps:
 * additions and removals, each split by whether the target group is READY. Changes for READY
 * groups fill immediateOperations and the rest fill delayedOperations, both in place.
 */
package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.event.EventType;
import com.branovia.model.ComputerGroup;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.utils.changeaware.ChangeAwareSetChange;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SmartGroupUtilImpl implements SmartGroupUtil {
    private static final Logger log = LoggerFactory.getLogger(SmartGroupUtilImpl.class);

    /**
     * Computers with no "group" entry in their change map are skipped. Example: computer C added
     * to READY G1 and CREATING G2 and removed from READY G3 yields immediate add {G1:[C]},
     * immediate remove {G3:[C]}, delayed add {G2:[C]}, and a delayed remove of null, because a
     * bucket with no triples is absent from changesMap.
     */
    @Override
    // groupSupplier = null, then
    // - to remove - using computer.changes.group.removed.group
    // - to add -computer.changes.group.added.group
    public void collectComputersByGroups(List<PgComputer> changed, ComputerGroupOperationsDto immediateOperations, ComputerGroupOperationsDto delayedOperations, Function<ComputerGroup, ComputerGroup> groupSupplier) {

        // Each triple is (computer, (ADD or DELETE, group is READY), group), and grouping by the
        // middle element forms the four buckets looked up below.
        Map<Pair<EventType, Boolean>, List<Triple<PgComputer, Pair<EventType, Boolean>, ComputerGroup>>> changesMap =
        changed.stream()
                .map(computer -> Pair.<PgComputer, ChangeAwareSetChange<ComputerToGroupStatus>>of(computer, (ChangeAwareSetChange<ComputerToGroupStatus>) computer.getChanges().get("group")))
                .filter(computerChanges -> computerChanges.getRight() != null)
                .flatMap(computerChanges -> getStreamOfChanges(computerChanges.getLeft(), computerChanges.getRight(), groupSupplier))
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Triple::getMiddle));

        immediateOperations.setAdd(getGroupComputersMapFromTriples(changesMap.get(Pair.of(EventType.ADD, true))));
        immediateOperations.setRemove(getGroupComputersMapFromTriples(changesMap.get(Pair.of(EventType.DELETE, true))));
        delayedOperations.setAdd(getGroupComputersMapFromTriples(changesMap.get(Pair.of(EventType.ADD, false))));
        delayedOperations.setRemove(getGroupComputersMapFromTriples(changesMap.get(Pair.of(EventType.DELETE, false))));
    }

    private Stream<Triple<PgComputer, Pair<EventType, Boolean>, ComputerGroup>> getStreamOfChanges(PgComputer computer, ChangeAwareSetChange<ComputerToGroupStatus> changes, Function<ComputerGroup, ComputerGroup> groupSupplier) {
        return
            Stream.concat(changes.getAdded().stream().map(group -> {
                // With no supplier, the group object in the change record is used as is; otherwise
                // the supplier resolves it. A null result is logged and the change is skipped.
                ComputerGroup computerGroup = groupSupplier == null ? group.getGroup() : groupSupplier.apply(group.getGroup());
                if (computerGroup == null) {
                    log.error("Added group '{}' is null, skipping assign WSUS operation", group.getGroup() == null ? null : group.getGroup().getName());
                    return null;
                } else {
                    return Triple.of(computer, Pair.of(EventType.ADD, GroupStatus.READY == computerGroup.getStatus()), computerGroup);
                }
            }),
            ((List<ComputerToGroupStatus>) changes.getRemoved()).stream().map(group -> {
                ComputerGroup computerGroup = groupSupplier == null ? group.getGroup() : groupSupplier.apply(group.getGroup());
                if (computerGroup == null) {
                    log.info("Removed group '{}' is null, skipping remove WSUS operation", group.getGroup() == null ? null : group.getGroup().getName());
                    return null;
                } else {
                    return Triple.of(computer, Pair.of(EventType.DELETE, GroupStatus.READY == computerGroup.getStatus()), computerGroup);
                }
            }));
    }

    /**
     * Null input gives null rather than an empty map; computers are grouped by their group into
     * LinkedLists in stream order.
     */
    private Map<ComputerGroup, Collection<PgComputer>> getGroupComputersMapFromTriples(List<Triple<PgComputer, Pair<EventType, Boolean>, ComputerGroup>> triples) {
        if (triples == null) {
            return null;
        }
        return triples.stream().collect(Collectors.groupingBy(Triple::getRight, Collectors.mapping(Triple::getLeft, Collectors.toCollection(LinkedList::new))));
    }
}
