/*
 * Contract for managing ASM discovery sources by certificate id and plain password: create, read
 * and update, where update takes no subscription id, and a connection test that works on raw
 * values without a saved source.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;

public interface AzureServiceManagementDiscoverySourceService {
	AzureServiceManagementDiscoverySource create(String name, String subscriptionId, Long certificateId, String certificatePassword);
	AzureServiceManagementDiscoverySource readById(Long id);
	AzureServiceManagementDiscoverySource update(Long id, String name, Long certificateId, String certificatePassword);
	void testConnection(String subscriptionId, Long certificateId, String certificatePassword);
}
