/*
 * Declares a single helper that fills the caller's PgComputer list, used as an output parameter,
 * from addition and removal change sets; wsusGroupProvider maps each ComputerGroup to another
 * ComputerGroup.
 */
package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;
import java.util.function.Function;

public interface SmartGroupUtil {
    void collectComputersByGroups(List<PgComputer> result,
                                  ComputerGroupOperationsDto additionChanges,
                                  ComputerGroupOperationsDto removalChanges,
                                  Function<ComputerGroup, ComputerGroup> wsusGroupProvider);
}
