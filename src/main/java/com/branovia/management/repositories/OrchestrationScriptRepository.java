package com.branovia.management.repositories;

import com.branovia.management.entities.OrchestrationScript;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for storing {@link com.branovia.management.entities.OrchestrationScript} entities.
 *
 * @see com.branovia.management.services.OrchestrationScriptService
 */
public interface OrchestrationScriptRepository extends JpaRepository<OrchestrationScript, Long> {
}
