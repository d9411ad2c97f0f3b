/*
 * JPA repository for Azure resource discovery sources with Long ids.
 */
package com.branovia.management.discovery.azure.arm.repositories;

import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AzureResourceManagementDiscoverySourceRepository extends JpaRepository<AzureResourceManagementDiscoverySource, Long>{
	/**
	 * Spring Data derives the query from the method name; null when no source matches.
	 */
	AzureResourceManagementDiscoverySource findBySubscriptionId(String subscriptionId);
}
