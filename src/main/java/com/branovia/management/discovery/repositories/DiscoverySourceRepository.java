/*
 * Spring Data JPA repository for DiscoverySource rows keyed by a Long ID. It adds lookups by name
 * and a query for monitored sources that have gone stale.
 */
package com.branovia.management.discovery.repositories;

import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DiscoverySourceRepository extends JpaRepository<DiscoverySource, Long> {

    /**
     * Returns null when no source has the name; the service wraps this result in
     * Optional.ofNullable.
     */
    DiscoverySource findByName(String name);

    long countByName(String name);

    /**
     * Matches sources whose lastMonitored is strictly earlier than the given date and whose status
     * is in the given collection.
     */
    @Query("select ds from DiscoverySource ds where ds.lastMonitored < ?1 and ds.connectionStatus in ?2")
    List<DiscoverySource> findByLastMonitoredLessThanAndConnectionStatusIn(Date lastMonitored, Collection<ConnectionStatus> connectionStatuses);

}
