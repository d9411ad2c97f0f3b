/*
 * Looks up automation scripts by name and lists their distinct categories.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScript;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AutomationScriptRepository extends JpaRepository<AutomationScript, Long> {
	/**
	 * Counts the scripts with exactly this name, so zero means the name is not used.
	 */
	@Query("SELECT count(asi.id) FROM AutomationScript asi WHERE asi.name=?1")
	int countByName(String name);

	@Query("SELECT DISTINCT(asi.category) FROM AutomationScript asi")
	List<String> findCategories();

	AutomationScript getByName(String name);
}
