/*
 * Spring Data repository over WsusGroupActivity rows. Derived finders select activities by
 * endpoint, computer, server, or the assign or sync task item they are linked to, filtered on hold
 * and result fields. The annotated queries flag sync starts in bulk, delete activities per
 * computer, and delete activities whose task item no longer exists.
 */
package com.branovia.core.groups.repositories;

import com.branovia.core.groups.entities.WsusGroupActivity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * {@link JpaRepository} for {@link WsusGroupActivity} class
 */
public interface WsusGroupActivityRepository extends JpaRepository<WsusGroupActivity, Long> {
    List<WsusGroupActivity> findAllByIdIn(Collection<Long> waIds);

    /**
     * Returns an endpoint's activities that already have an assign result, have no sync task item
     * and are not on hold, ordered by ascending id.
     */
    List<WsusGroupActivity> findByEndpointIdAndAssignResultIsNotNullAndSyncTaskItemIdIsNullAndOnHoldIsFalseOrderByIdAsc(Long endpointId);

    List<WsusGroupActivity> findByAssignTaskItemId(Long assignTaskItemId);

    List<WsusGroupActivity> findBySyncTaskItemId(Long syncTaskItemId);

    List<WsusGroupActivity> findByWsusIdAndWsusSyncStartIsNullAndOnHoldIsFalseAndSyncResultIsNotNull(String wsusId);

    List<WsusGroupActivity> findByComputerIdAndOnHoldIsTrueOrderByIdAsc(Long computerId);

    List<WsusGroupActivity> findByEndpointIdAndAssignTaskItemIdIsNullAndOnHoldIsFalseOrderByIdAsc(Long endpointId);

    @Query(value = "SELECT wga FROM WsusGroupActivity  wga WHERE wga.wsusSyncStart = true")
    List<WsusGroupActivity> findActiveWsusSyncActivities();

    /**
     * A bulk JPQL update goes straight to the database, so WsusGroupActivity entities already
     * loaded in the persistence context keep their old wsusSyncStart value until reloaded.
     */
    @Query(value = "UPDATE WsusGroupActivity wga SET wga.wsusSyncStart=true WHERE wga.id IN ?1")
    @Modifying
    int setWsusSyncStartForIds(Collection<Long> collection);

    /**
     * Activities on hold are kept by this delete, whereas deleteAllByComputerIdIn removes them
     * too.
     */
    @Query(value = "DELETE FROM WsusGroupActivity wga WHERE wga.computerId = ?1 AND wga.onHold = false")
    @Modifying
    int deleteAllByComputerIdNotOnHold(Long id);

    @Query(value = "DELETE FROM WsusGroupActivity wga WHERE wga.computerId in ?1")
    @Modifying
    int deleteAllByComputerIdIn(Collection<Long> ids);

    // Deleting orphans from the state WsusGroupActivity - the ones that have task item id in there, but the item doesn't exists
    @Modifying
    @Query(nativeQuery = true, value =
            "DELETE FROM wsus_group_activity " +
                    "WHERE (SYNC_TASK_ITEM_ID IS NOT NULL AND " +
                    "NOT EXISTS (SELECT 1 FROM AGENT_TASK_ITEM ati WHERE ati.id = wsus_group_activity.SYNC_TASK_ITEM_ID)) OR " +
                    "(SYNC_TASK_ITEM_ID IS NULL AND ASSIGN_TASK_ITEM_ID iS NOT NULL AND " +
                    "NOT EXISTS (SELECT 1 FROM AGENT_TASK_ITEM ati WHERE ati.id = wsus_group_activity.ASSIGN_TASK_ITEM_ID));"
    )
    void deleteAllAgentTaskItemOrphans();
}
