/*
 * Read-only lookups of PgComputer entities and their ids, mostly by computer group. Variants
 * narrow by maintenance window, endpoint server ids or an exclusion list of ids.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PgComputerReadService {

    List<PgComputer> getComputersByGroups(Collection<ComputerGroup> groups);

    List<Long> getComputerIdsByGroups(Collection<ComputerGroup> groups);

    /**
     * Returns endpoint ids as a Set, so computers that share an endpoint yield a single id.
     */
    Set<Long> getEndpointIdsByGroups(Collection<ComputerGroup> groups);

    Set<Long> readIdsByEndpointServerIds(Collection<Long> endpointServerIds);

    /**
     * Group lookup that leaves out computers whose maintenance window is the given one.
     */
    List<Long> getComputerIdsByGroupsAndMaintenanceWindowNot(Collection<ComputerGroup> groups, MaintenanceWindow mw);

    /**
     * Returns a long count, whereas PgComputerService.countComputersByGroups returns an int.
     */
    long countComputersByGroups(Collection<ComputerGroup> groups);

    List<PgComputerGroupInfoRepositoryDto> getComputersGroupInfoByGroupIds(List<Long> groupIds);

    PgComputer readById(Long id);

    List<PgComputer> readByIds(Collection<Long> ids);

    /**
     *
     * @param id computer id
     * @param cfg flags indicating that if correspondent components should be read additionally
     * @return given PgComputer with additionally fetched components, according to config
     */
    PgComputer getComputer(Long id, FetchComputerComponentsCfg cfg);

    List<PgComputer> findByGroupInAndMaintenanceWindowNotAndIdNotIn(Set<ComputerGroup> computerGroups, MaintenanceWindow maintenanceWindow, List<Long> excludedIds);

    /**
     * Boolean existence check over the given groups, not a count or a list.
     */
    boolean hasAnyWsusComputersInGroups(List<ComputerGroup> groups);
}
