/*
 * Reads and counts the parameter values stored on automation tasks, by task id.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AutomationTaskParameterValueRepository extends JpaRepository<AutomationTaskParameterValue, Long> { 
	
	/**
	 * Each row holds a task id and its value count, and a task with no values gives no row.
	 */
	@Query("SELECT api.taskId, COUNT(api.id) FROM AutomationTaskParameterValue api GROUP BY api.taskId")
	List<Object[]> countParametersGroupByTaskId();
	
	@Query("SELECT COUNT(api.id) FROM AutomationTaskParameterValue api WHERE api.taskId=?1")
	Integer countParametersByTaskId(Long taskId);
	
	/**
	 * The second argument is the parameter entity itself, matched together with the task id.
	 */
	AutomationTaskParameterValue findByTaskIdAndParameter(Long taskId, AutomationScriptParameter parameterId);
}
