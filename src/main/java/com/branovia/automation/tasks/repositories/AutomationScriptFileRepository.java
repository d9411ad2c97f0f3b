/*
 * Data access for automation script files by Long id, using only the inherited JpaRepository
 * operations.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScriptFile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationScriptFileRepository extends JpaRepository<AutomationScriptFile, Long> { }
