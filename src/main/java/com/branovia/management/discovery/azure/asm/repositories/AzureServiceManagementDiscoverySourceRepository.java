/*
 * Spring Data JPA repository for ASM discovery sources that adds a lookup by subscription id.
 */
package com.branovia.management.discovery.azure.asm.repositories;

import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AzureServiceManagementDiscoverySourceRepository extends
		JpaRepository<AzureServiceManagementDiscoverySource, Long> {
	/**
	 * The query is derived from the method name and returns null when no source has that
	 * subscription id.
	 */
	AzureServiceManagementDiscoverySource findBySubscriptionId(
			String subscriptionId);
}
