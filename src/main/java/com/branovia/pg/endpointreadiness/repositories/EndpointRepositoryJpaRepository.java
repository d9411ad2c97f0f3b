/*
 * Spring Data repository for per-endpoint repository rows. It provides a derived single-row
 * lookup, a derived delete for all rows of one server, and a JPQL query for the usable
 * repositories of several servers.
 */
package com.branovia.pg.endpointreadiness.repositories;

import com.branovia.model.EndpointServer;
import com.branovia.pg.endpointreadiness.entities.EndpointRepository;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EndpointRepositoryJpaRepository extends JpaRepository<EndpointRepository, Long> {

    /**
     * Derived query returning null when no row has this server and repoId; Spring Data throws if
     * more than one row matches.
     */
    EndpointRepository findByEndpointServerAndRepoId(EndpointServer endpointServer, String repoId);

    /**
     * Derived delete of every repository row of the server; it returns how many were removed.
     */
    int deleteByEndpointServer(EndpointServer endpointServer);

    /**
     * Only enabled repositories holding at least one package are returned. Disabled or empty ones
     * are filtered out here, not by callers.
     */
    @Query("select per from EndpointRepository per where per.endpointServer.id in :serverIds and per.numPackages > 0 and per.enabled = true")
    List<EndpointRepository> findByEndpointServerIds(@Param("serverIds") Set<Long> serverIds);
}
