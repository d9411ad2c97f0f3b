/*
 * Spring Data JPA repository for ComputerGroup. Spring Data builds the derived finders from their
 * method names, and the @Query methods run JPQL that ties groups to saved filters, to remediation
 * plans through cycle steps, and to member computers. The methods share no state and need no call
 * order.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Computer groups of patch governance. Orphans are groups without a saved filter (smart group).
 */
public interface ComputerGroupRepository extends JpaRepository<ComputerGroup, Long> {

    List<ComputerGroup> findBySavedFilterIsNull();

    Set<ComputerGroup> findBySource(ComputerGroupSource source);

    Set<ComputerGroup> findByStatus(GroupStatus status);

    List<ComputerGroup> findByUid(String uid);

    List<ComputerGroup> findByNameIgnoreCase(String name);

    List<ComputerGroup> findByNameIgnoreCaseAndSource(String name, ComputerGroupSource source);

    /**
     * Containing makes Spring Data wrap the argument in wildcards, so "lab" matches both
     * "Lab-West" and "collab".
     */
    List<ComputerGroup> findByNameContainingIgnoreCase(String nameSubstring);

    long countByStatusIn(Collection<GroupStatus> statuses);

    /**
     * Returns only those of the given ids that still have a row; any id missing from the result no
     * longer exists.
     */
    @Query("select g.id from ComputerGroup g where g.id in :ids")
    Set<Long> findExistingIds(@Param("ids") Collection<Long> ids);

    /**
     * Groups whose smart group is gone or marked deleted while the group itself is not.
     */
    @Query("select g from ComputerGroup g left join g.savedFilter sf where (sf is null or sf.status = com.branovia.model.GroupStatus.DELETED)"
            + " and (g.status is null or g.status <> com.branovia.model.GroupStatus.DELETED)")
    List<ComputerGroup> findDisconnected();

    /**
     * A plan reaches a group through its cycle's steps, so one plan can match several steps; count
     * distinct counts it once.
     */
    @Query("select count(distinct rp.id) from RemediationPlan rp join rp.remediationCycle c join c.steps st"
            + " where st.group.id in :groupIds and rp.status not in :inactive")
    long countRemediationPlansByGroupIdsAndStatusNotIn(@Param("groupIds") Collection<Long> groupIds,
            @Param("inactive") Collection<com.branovia.patchgovernance.entities.RemediationPlanStatus> inactiveStatuses);

    /**
     * Distinct keeps a group once even when several steps of the plan's cycle point to it.
     */
    @Query("select distinct st.group from RemediationPlan rp join rp.remediationCycle c join c.steps st where rp.id = :rpId")
    List<ComputerGroup> findByRemediationPlanId(@Param("rpId") Long remediationPlanId);

    /**
     * Keeps the given filter ids that no ComputerToGroupStatus row reaches through its group, that
     * is, smart groups with no members.
     */
    @Query("select sf.id from SavedFilter sf where sf.id in :filterIds"
            + " and not exists (select cg from ComputerToGroupStatus cg where cg.group.savedFilter = sf)")
    Set<Long> findEmptyGroupsFilterIds(@Param("filterIds") Collection<Long> savedFilterIds);
}
