/*
 * Spring Data JPA access to stored agent discovery files, including a lookup of the newest one by
 * creation time.
 */
package com.branovia.management.agents.discovery.repositories;

import com.branovia.management.agents.discovery.entities.AgentDiscoveryFile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentDiscoveryFileRepository extends JpaRepository<AgentDiscoveryFile, Long> {

    /**
     * Returns null when the table is empty.
     */
    AgentDiscoveryFile findFirstByOrderByCreatedOnDesc();
}
