/*
 * Queries automation task activities together with their agent task items, for state counters,
 * duplicate checks, scheduling data and the latest run per server. Native queries join the
 * agent_task_item and automation_task_activity tables directly, and the other queries walk entity
 * associations.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.dtos.AutomationTaskSchedulingDto;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AutomationTaskActivityRepository extends JpaRepository<AutomationTaskActivity, Long> {

	@Query("SELECT ata FROM AutomationTaskActivity ata WHERE ata.agentTaskItem.id=?1")
	AutomationTaskActivity findByAgentTaskItemId(Long agentTaskItemId);

	/**
	 * Each row is [vm_id, status, count] for items started strictly after the date. The inner join
	 * leaves out items with no automation activity.
	 */
	@Query(nativeQuery = true, value = "SELECT ati.vm_id, ati.status, count(ati.id) FROM agent_task_item ati JOIN automation_task_activity ata on ata.agent_task_item_id=ati.id WHERE ati.start_date > ?1 GROUP BY ati.vm_id, ati.status")
	List<Object[]> getAgentTaskItemStateCounters(Date startDate);

	/**
	 * The first argument is the task id and the second is the vm id. Only items in QUEUED or
	 * UNKNOWN status are counted.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(ata.id) FROM automation_task_activity ata JOIN agent_task_item ati on ata.agent_task_item_id=ati.id WHERE ata.task_id=?1 AND ati.status in ('QUEUED','UNKNOWN') and ati.vm_id=?2")
	int countByTaskAndServerPendingOrActive(Long id, Long id1);

	@Query("SELECT ati FROM AgentTaskItem ati join AutomationTaskActivity ata on ata.agentTaskItem=ati where ata.task = ?1 and ati.vm = ?2 and ati.status in ?3")
	List<AgentTaskItem> findByAutomationTaskAndVmAndStatuses(AutomationTask automationTask, EndpointServer server,
			List<AgentTaskItemStatus> statuses);

    /**
     * An activity counts as active while its item has no end date.
     */
    @Query("SELECT count(ata) FROM AutomationTaskActivity ata JOIN ata.agentTaskItem ati WHERE ata.task = ?1 AND ati.endDate IS NULL")
    int countActiveByTask(AutomationTask task);
    	
	/**
	 * Covers only SCHEDULED items that have a schedule entry. Each DTO holds the activity id, the
	 * item id and the next slot start.
	 */
	@Query("SELECT new com.branovia.automation.tasks.dtos.AutomationTaskSchedulingDto(ata.id, ata.agentTaskItem.id, ata.scheduleEntry.nextSlotStart) from AutomationTaskActivity ata WHERE ata.agentTaskItem.status = com.branovia.model.shared.AgentTaskItemStatus.SCHEDULED AND ata.scheduleEntry IS NOT NULL")
	List<AutomationTaskSchedulingDto> findSchedulingInfo();
	
    /**
     * Empty when the id is unknown or the activity has no schedule entry.
     */
    @Query("SELECT new com.branovia.automation.tasks.dtos.AutomationTaskSchedulingDto(ata.id, ata.scheduleEntry.nextSlotStart) from AutomationTaskActivity ata WHERE ata.id = :id AND ata.scheduleEntry IS NOT NULL")
    Optional<AutomationTaskSchedulingDto> getSchedulingNextSlotStartById(@Param("id") Long id);

	/**
	 * Returns the activity for the task on the vm whose item, in one of the given statuses,
	 * started last, or null if none matches.
	 */
	AutomationTaskActivity findFirstByTask_IdAndAgentTaskItem_Vm_IdAndAgentTaskItem_StatusInOrderByAgentTaskItem_StartDateDesc(Long intelligenceTaskId, Long id, List<AgentTaskItemStatus> completed);
}
