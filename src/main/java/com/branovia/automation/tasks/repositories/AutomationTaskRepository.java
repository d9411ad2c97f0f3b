/*
 * Counts and looks up automation tasks by name, script, open activity and the workflows that list
 * them.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationTask;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AutomationTaskRepository extends JpaRepository<AutomationTask, Long> {

	@Query("SELECT count(at.id) FROM AutomationTask at WHERE at.name=?1 AND at.script is null")
	int countByTaskAndNullScript(String name);

	/**
	 * The at.script.name path needs a script, so tasks without one never match here;
	 * countByTaskAndNullScript counts those.
	 */
	@Query("SELECT count(at.id) FROM AutomationTask at WHERE at.name=?1 AND at.script.name=?2")
	int countByTaskAndScriptName(String taskName, String scriptName);

	@Query("SELECT at.script.id, count(at.id) FROM AutomationTask at WHERE at.script IS NOT NULL GROUP BY at.script.id")
	List<Object[]> countTasksGroupByScriptIdNotNull();

	@Query("Select count(id) FROM AutomationTask where script.id = ?1")
	int countTasksByScriptId(Long scriptId);

	/**
	 * Each row is [task id, item count] for QUEUED, UNKNOWN, PENDING_APPROVAL or SCHEDULED items.
	 * The WHERE on ati.status drops null join rows, so a task with no such item gives no row.
	 */
	@Query(nativeQuery = true, value = "Select t.ID, count(ati.id) from automation_task t " +
			"left join automation_task_activity act on t.id = act.task_id " +
			"left join agent_task_item ati on act.agent_task_item_id = ati.id " +
			"where ati.status in ('QUEUED', 'UNKNOWN', 'PENDING_APPROVAL', 'SCHEDULED') " +
			"GROUP BY t.ID")
	List<Object[]> tasksToActivitiesCount();

	/**
	 * Each row is [task id, workflow name] from both pre-task and post-task links. UNION drops
	 * repeats, so a task that is both a pre-task and a post-task of one workflow appears once.
	 */
	@Query(nativeQuery = true, value = "SELECT WPT.TASK_ID, PW.NAME AS WORKFLOW_NAME FROM AUTOMATION_TASK AS AT "+
										"JOIN WF_PRE_TASKS AS WPT ON AT.ID = WPT.TASK_ID JOIN PG_WORKFLOW AS PW ON WPT.WF_ID = PW.ID " +
										"UNION SELECT WPT.TASK_ID, PW.NAME AS WORKFLOW_NAME FROM AUTOMATION_TASK AS AT " +
										"JOIN WF_POST_TASKS AS WPT ON AT.ID = WPT.TASK_ID "+
										"JOIN PG_WORKFLOW AS PW ON WPT.WF_ID = PW.ID")
	List<Object[]> tasksToWorkflows();

	List<AutomationTask> findByScriptId(Long id);

	List<AutomationTask> findByName(String name);

	List<AutomationTask> findAutomationTasksByNameStartsWith(String name);
}
