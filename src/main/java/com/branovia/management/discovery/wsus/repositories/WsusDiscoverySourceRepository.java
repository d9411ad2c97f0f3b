/*
 * Spring Data repository for WSUS discovery sources: a derived query finds the source bound to an
 * endpoint server, and a JPQL query lists the endpoint server id of every source.
 */
package com.branovia.management.discovery.wsus.repositories;

import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.EndpointServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface WsusDiscoverySourceRepository extends JpaRepository<WsusDiscoverySource, Long> {
    WsusDiscoverySource findByEndpointServer(EndpointServer endpointServer);

    @Query("SELECT wds.endpointServer.id FROM WsusDiscoverySource wds")
    List<Long> findAllEndpointServerIds();
}
