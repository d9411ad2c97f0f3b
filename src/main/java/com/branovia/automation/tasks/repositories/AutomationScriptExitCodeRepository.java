/*
 * Data access for automation script exit codes by Long id, using only the inherited JpaRepository
 * operations.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScriptExitCode;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationScriptExitCodeRepository extends JpaRepository<AutomationScriptExitCode, Long> { }
