package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Collection;

/**
 * Only create and createGroups declare PermissionException. The delete and assignment methods do
 * not.
 */
public interface WsusGroupsHelper {
    ComputerGroup create(ComputerGroup wsusSmartGroup) throws PermissionException;

    void deleteAndChangeStatus(Long groupId);

    /**
     * Overloaded. One form deletes by a single uid, the other by a collection of groups.
     */
    void deleteNoChangeStatus(String uid);

    void updateComputerToGroupAssignment(ComputerGroupOperationsDto groupAssignments);

    void deleteNoChangeStatus(Collection<ComputerGroup> deleteableWsusGroups);

    void createGroups(Collection<ComputerGroup> wsusSmartGroupsToCreate) throws PermissionException;

    void setDelayedAddTask(ComputerGroup group, Collection<PgComputer> computers);

    void setDelayedRemoveTask(ComputerGroup group, Collection<PgComputer> computers);

    /**
     * Immediate and delayed operations are passed as separate operation sets.
     */
    void createGroupOperationActions(ComputerGroupOperationsDto immediateOperations, ComputerGroupOperationsDto delayedOperations);
}
