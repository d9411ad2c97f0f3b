/*
 * Spring Data repository for agent packages, with finders that query by name, revision and the
 * owning agent or the agent's name.
 */
package com.branovia.core.agentpackages.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AgentPackageRepository extends JpaRepository<AgentPackage, Long> {
    /**
     * Like passes the pattern as given, so callers must supply their own wildcards.
     */
    List<AgentPackage> findByNameLikeAndAgent(String name, Agent agent);

    AgentPackage findByNameAndRevisionAndAgent(String name, String revision, Agent agent);

    List<AgentPackage> findByAgentName(String name);

    List<AgentPackage> findByAgentNameNot(String name);

    /**
     * Name matching ignores case because both sides go through lower(); the agent name must match
     * exactly.
     */
    @Query("select ap from AgentPackage ap where lower(ap.name) like lower(?1) and ap.agent.name = ?2")
    List<AgentPackage> findByNameAndAgentName(String name, String agentName);
}
