/*
 * Persistence operations for discovered computers: lookup by source or GUID, create, update and
 * several deletes. The two source-scoped deletes return an int count, and one of them leaves alone
 * the computers whose GUIDs are listed in guidsToIgnore.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.model.DiscoverySource;

import java.util.Collection;
import java.util.List;

public interface ActiveDirectoryComputerService {

    List<ActiveDirectoryComputer> readByDiscoverySource(DiscoverySource discoverySource);

    void delete(Long id);

    ActiveDirectoryComputer readByObjectGuid(String objectGuid);

    ActiveDirectoryComputer create(ActiveDirectoryComputer adComputer);

    void update(ActiveDirectoryComputer computer);

    int deleteByDiscoverySourceAndObjectGuidNotIn(DiscoverySource discoverySource, Collection<String> guidsToIgnore);

    int deleteByDiscoverySource(DiscoverySource discoverySource);

    List<ActiveDirectoryComputer> readRemovedEndpoints(DiscoverySource discoverySource);
}
