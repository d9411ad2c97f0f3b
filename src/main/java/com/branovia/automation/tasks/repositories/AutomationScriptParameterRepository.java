/*
 * Reads and counts the parameters that automation scripts define, by script id.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScriptParameter;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AutomationScriptParameterRepository extends JpaRepository<AutomationScriptParameter, Long> { 

	/**
	 * Each row holds a script id and its parameter count, and a script with no parameters gives no
	 * row.
	 */
	@Query("SELECT api.scriptId, COUNT(api.id) FROM AutomationScriptParameter api GROUP BY api.scriptId")
	List<Object[]> countParametersGroupByScriptId();
	
	@Query("SELECT COUNT(api.id) FROM AutomationScriptParameter api WHERE api.scriptId=?1")
	Integer countParametersBySciptId(Long scriptId);
	
	/**
	 * The first argument is matched against scriptId.
	 */
	AutomationScriptParameter findByScriptIdAndName(Long taskId, String name);
	
	List<AutomationScriptParameter> findByScriptId(Long taskId);
}
