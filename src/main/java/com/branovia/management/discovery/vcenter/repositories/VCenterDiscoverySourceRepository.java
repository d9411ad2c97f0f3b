/*
 * Spring Data JPA repository for vCenter sources keyed by a Long id. Its finders derive their
 * queries from the method names and return null when nothing matches.
 */
package com.branovia.management.discovery.vcenter.repositories;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VCenterDiscoverySourceRepository extends JpaRepository<VCenterDiscoverySource, Long> {
	VCenterDiscoverySource findByName(String name);

	VCenterDiscoverySource findByHostAndUserName(String host, String userName);
}
