/*
 * Spring Data JPA repository for agent email alerts, with a derived query that finds a tool's
 * alert by tool id.
 */
package com.branovia.management.agentalerts.repositories;

import com.branovia.management.agentalerts.entities.AgentEmailAlert;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentEmailAlertRepository extends JpaRepository<AgentEmailAlert, Long> {

    AgentEmailAlert findByToolId(long toolId);
}
