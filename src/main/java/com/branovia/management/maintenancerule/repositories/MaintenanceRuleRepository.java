/*
 * Spring Data repository for maintenance rules, where a higher priority value ranks a rule above
 * others. Its queries serve rule creation, priority reordering and the assignment of maintenance
 * windows to computers.
 */
package com.branovia.management.maintenancerule.repositories;

import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.model.SavedFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface MaintenanceRuleRepository extends CrudRepository<MaintenanceRule, Long> {

    /**
     * Returns null when no rules exist, and create maps that null to a default.
     */
    @Query("select min(r.priority) from MaintenanceRule r")
    Long findMinPriority();

    List<MaintenanceRule> findAllByIdInOrderByPriorityDesc(List<Long> ids);

    @Query("select new com.branovia.management.maintenancerule.repositories.MaintenanceRuleRepoDto(mr.name, mr.enabled) from MaintenanceRule mr join mr.maintenanceWindow mw with mw.id = :maintenanceWindowId")
    List<MaintenanceRuleRepoDto> findAllByMaintenanceWindowId(@Param("maintenanceWindowId") Long maintenanceWindowId);

    List<MaintenanceRule> findAllBySavedFiltersIn(Collection<SavedFilter> savedFilters);
    /**
     * Picks the enabled rule with the highest priority among rules linked to any of the given
     * filters, or returns empty when none match.
     */
    Optional<MaintenanceRule> findFirstBySavedFiltersInAndEnabledTrueOrderByPriorityDesc(Set<SavedFilter> savedFilters);

    List<MaintenanceRule> findAllByEnabledTrueOrderByPriority();

    /**
     * The comparison is strictly greater, so a rule with an equal priority is not included.
     */
    List<MaintenanceRule> findAllByEnabledTrueAndPriorityGreaterThan(long priority);
}
