/*
 * Spring Data JPA access to stored AD computers, keyed by a Long id, with finders and bulk deletes
 * scoped to one discovery source.
 */
package com.branovia.management.discovery.ldap.repositories;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.model.DiscoverySource;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ActiveDirectoryComputerRepository extends JpaRepository<ActiveDirectoryComputer, java.lang.Long> {

    List<ActiveDirectoryComputer> findByDiscoverySource(DiscoverySource discoverySource);
    /**
     * Returns null when no row has the GUID.
     */
    ActiveDirectoryComputer findByObjectGuid(String objectGuid);

    /**
     * Bulk JPQL delete that returns the number of rows removed. The service rejects an empty GUID
     * collection before calling it.
     */
    @Modifying
    @Query("delete from ActiveDirectoryComputer c where c.discoverySource = ?1 and c.objectGuid not in ?2")
    int deleteByDiscoverySourceAndObjectGuidNotIn(DiscoverySource discoverySource, Collection<String> adCompGuids);

    @Modifying
    @Query("delete from ActiveDirectoryComputer c where c.discoverySource = ?1")
    int deleteByDiscoverySource(DiscoverySource discoverySource);

    /**
     * The left outer join keeps every computer of the source and pairs it with any EndpointServer
     * sharing its GUID. The es.id is null condition keeps only the computers that have no such
     * server.
     */
    @Query("select adc from ActiveDirectoryComputer adc " +
            "left outer join EndpointServer es on adc.objectGuid=es.activeDirectoryObjectGuid"  +
            " where adc.discoverySource = ?1 and es.id is null")
    List<ActiveDirectoryComputer> findRemovedEndpoints(DiscoverySource discoverySource);
}
