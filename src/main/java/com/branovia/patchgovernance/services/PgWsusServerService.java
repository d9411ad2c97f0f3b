/*
 * Contract for reading and maintaining PgWsusServer records. It offers lookups by id, uid,
 * endpoint server and discovery source, listing and counting replicas, the master server, and
 * single and list saves. Its bulk deletes return an int count.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.PgWsusServer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PgWsusServerService {

    EndpointServerService getEndpointService();

    List<PgWsusServer> readAll();

    List<PgWsusServer> readReplicas();

    int countReplicas();

    List<PgWsusServer> readByDiscoverySource(DiscoverySource discoverySource);

    PgWsusServer readById(Long id);

    List<PgWsusServer> readById(Collection<Long> ids);

    PgWsusServer readByUid(String uuid);

    PgWsusServer readByEndpointServerId(Long id);

    PgWsusServer readByEndpointServer(EndpointServer endpointServer);

    PgWsusServer getWsusMaster();

    PgWsusServer create(PgWsusServer server);

    PgWsusServer update(PgWsusServer server);

    PgWsusServer save(PgWsusServer server);

    void save(List<PgWsusServer> servers);

    void delete(PgWsusServer server);

    int deleteByParent(PgWsusServer server);

    /**
     * Deletes children of the given parent except those whose uid is listed, so the list names the
     * servers to keep.
     */
    int deleteByParentAndUuidNotIn(PgWsusServer server, Collection<String> uids);

    int deleteByDiscoverySource(DiscoverySource discoverySource);

    Set<Long> getAllEndpointServerIds();
}
