/*
 * Spring Data repository for per-package revision counters, looked up by package name and agent.
 */
package com.branovia.core.agentpackages.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackageRevision;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentPackageRevisionRepository extends JpaRepository<AgentPackageRevision, Long> {
    AgentPackageRevision findByPackageNameAndAgent(String packageName, Agent agent);
}
