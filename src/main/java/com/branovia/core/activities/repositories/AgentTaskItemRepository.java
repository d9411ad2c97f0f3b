/*
 * Spring Data JPA repository for AgentTaskItem rows, used by the task item service to pick
 * processable items, walk dependency links, count by status and change rows in bulk. The two
 * dependency-aware lookups use native SQL on agent_task_item, and the rest use JPQL. The
 * @Modifying methods run as bulk statements, so callers need an active transaction, and entities
 * already loaded in the persistence context keep their old values.
 */
package com.branovia.core.activities.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data generates the implementation, keyed by the item's Long id.
 */
public interface AgentTaskItemRepository extends JpaRepository<AgentTaskItem, Long> {

    /**
     * Returns the rows whose id is the dependent_id of the item with the given id.
     */
    @Query(nativeQuery = true,value = "SELECT dpdt.* FROM agent_task_item dpdt JOIN agent_task_item dpdee ON dpdt.id=dpdee.dependent_id WHERE dpdee.id=?1")
    List<AgentTaskItem> findDependentsByDependee(Long dependeeId);

    /**
     * For each vm that has an item in status ?1, no item in status ?2, and an item no other row
     * names as its dependent_id, picks the rows at that vm's earliest create date. Results come
     * oldest first, capped at ?3. Statuses are passed as text because the query is native SQL.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM agent_task_item WHERE id IN " +
            "(SELECT ati.id " +
            "FROM (" +
            "SELECT ati1.vm_id, min(ati1.create_date) AS min_create_date " +
            "FROM agent_task_item ati1 " +
            "WHERE ati1.status = ?1  " +
            "    AND ati1.vm_id IS NOT NULL  " +
            "    AND NOT EXISTS  " +
            "    (SELECT 1 FROM agent_task_item ati2 WHERE ati2.dependent_id=ati1.id)  " +
            "    AND NOT EXISTS  " +
            "    (SELECT 1 FROM agent_task_item i_stat WHERE i_stat.status = ?2 and i_stat.vm_id = ati1.vm_id) " +
            "GROUP BY ati1.vm_id" +
            ") vms  " +
            "INNER JOIN   " +
            "(SELECT ati4.id, ati4.vm_id, ati4.create_date FROM agent_task_item ati4 " +
            "    WHERE NOT EXISTS   " +
            "    (SELECT 1 FROM agent_task_item ati3 WHERE ati3.dependent_id=ati4.id)) ati  " +
            "ON ati.vm_id = vms.vm_id " +
            "   AND ati.create_date = vms.min_create_date " +
            "ORDER BY ati.create_date ASC " +
            "LIMIT ?3) " +
            "ORDER BY create_date ASC")
    List<AgentTaskItem> findProcessableItemsOrderByCreateDate(String unknownStatus, String queuedStatus, int queuedItemsToFill);

    /**
     * Returns ids only, limited by the Pageable. The service rejects an empty status list before
     * this runs.
     */
    @Query("SELECT i.id FROM AgentTaskItem i WHERE i.status in ?1")
    List<Long> findTaskItemIdsByStatus(List<AgentTaskItemStatus> status, Pageable pageable);

    /**
     * findProcessableItems subtracts the QUEUED count from its maximum to get the number of free
     * slots.
     */
    int countByStatus(AgentTaskItemStatus agentTaskItemStatus);

    /**
     * Matches the row by entity identity and returns the number of rows changed, 0 when the item
     * no longer exists.
     */
    @Modifying
    @Query("UPDATE AgentTaskItem ati SET ati.status = ?1, ati.startDate = ?2 where ati = ?3")
    int updateStatusAndStartDateById(AgentTaskItemStatus agentTaskItemStatus, Date startDate, AgentTaskItem agentTaskItem);

    /**
     * Each row is [vm id, status, agent, count]; createQueryResultFrom reads the columns by these
     * positions.
     */
    @Query("SELECT item.vm.id , item.status, item.agent, count(item) from AgentTaskItem item where item.vm in ?1 and item.status in ?2 group by item.vm.id, item.status, item.agent")
    List<Object[]> countByStatusAndVmGroupByStatus(Collection<EndpointServer> vms, Collection<AgentTaskItemStatus> status);

    /**
     * Runs one bulk delete. Entity lifecycle callbacks and cascades configured on AgentTaskItem do
     * not run for these rows.
     */
    @Modifying
    @Query("DELETE FROM AgentTaskItem ati where ati.id in ?1")
    void deleteByIds(List<Long> ids);

    /**
     * Agent and vm are compared as entities, so both must be persisted instances.
     */
    @Query("SELECT ati FROM AgentTaskItem ati WHERE ati.vm = ?1 AND ati.agent = ?2 AND ati.status in ?3")
    List<AgentTaskItem> findByVmAndAgentAndStatus(EndpointServer vm, Agent agent, List<AgentTaskItemStatus> statuses);

    /**
     * Both lists go into IN clauses, and the service rejects either one when empty.
     */
    @Query("SELECT ati FROM AgentTaskItem ati WHERE ati.vm in ?1 AND ati.status in ?2")
    List<AgentTaskItem> findByVmsAndStatus(List<EndpointServer> vms, List<AgentTaskItemStatus> statuses);

    /**
     * Reassigns every item of oldVm in one statement. The service skips the call when oldVm has no
     * id yet.
     */
    @Modifying
    @Query("UPDATE AgentTaskItem  ati SET ati.vm = ?2 WHERE ati.vm = ?1")
    void moveAgentTaskItemsToNewServer(EndpointServer oldVm, EndpointServer newVm);

    /**
     * Count counterpart of findByVmAndAgentAndStatus with the same filters.
     */
    @Query("SELECT count(ati) FROM AgentTaskItem ati WHERE ati.vm = ?1 AND ati.agent = ?2 AND ati.status in ?3")
    long countWithVmAndAgentAndStatus(EndpointServer vm, Agent agent, List<AgentTaskItemStatus> statuses);

    /**
     * Returns the number of rows changed, 0 for an unknown id.
     */
    @Modifying
    @Query("UPDATE AgentTaskItem ati SET ati.status = ?2 where ati.id = ?1")
    int updateStatusById(long agentTaskItemId, AgentTaskItemStatus status);
}
