/*
 * Contract for creating, loading, updating and connection-testing ARM discovery sources. Create
 * and update take the secret as a plain String, and update finds an existing source by its id.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;

public interface AzureResourceManagementDiscoverySourceService {
    AzureResourceManagementDiscoverySource create(String name, String tenantId, String subscriptionId, String clientId, String clientSecret);
    AzureResourceManagementDiscoverySource readById(Long id);
    AzureResourceManagementDiscoverySource update(Long id, String tenantId, String subscriptionId, String clientId, String clientSecret);
    void testConnection(String tenantId, String subscriptionId, String clientId, String clientSecret);
}
