/*
 * Spring Data JPA repository for EndpointToolState rows with Long ids.
 */
package com.branovia.tools.overview.repositories;

import com.branovia.tools.overview.entities.EndpointToolState;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for {@link EndpointToolState} entity layout
 */
public interface EndpointToolStateRepository extends JpaRepository<EndpointToolState, Long> {

    /**
     * Derived query that finds the state row for one endpoint and tool pair.
     */
    EndpointToolState findByEndpointIdAndToolId(long endpointId, long toolId);
}
