/*
 * Spring Data JPA repository giving plain CRUD for observed agent properties, keyed by Long ids.
 */
package com.branovia.management.agents.discovery.repositories;

import com.branovia.model.ObservedAgentProperty;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EndpointObservedAgentPropertyRepository extends JpaRepository<ObservedAgentProperty, Long> {
}
