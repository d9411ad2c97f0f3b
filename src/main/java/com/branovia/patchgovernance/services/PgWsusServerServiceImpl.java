/*
 * Keeps the WSUS servers found by discovery, where a server whose parentWsus is null is the master
 * and each server with a parent is a replica. Each method runs in a Spring transaction, read-only
 * for lookups. It passes the work to PgWsusServerRepository, adding only null guards, id checks
 * and ordering. Lookups that can match several rows return the first row found, or null.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.repositories.PgWsusServerRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * WSUS servers as discovered: one master and its replicas.
 */
@Service
public class PgWsusServerServiceImpl implements PgWsusServerService {

    @Autowired
    private PgWsusServerRepository repository;

    @Autowired
    @Lazy
    private EndpointServerService endpointServerService;

    @Override
    public EndpointServerService getEndpointService() {
        return endpointServerService;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgWsusServer> readAll() {
        return repository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgWsusServer> readReplicas() {
        return repository.findByParentWsusIsNotNull();
    }

    @Override
    @Transactional(readOnly = true)
    public int countReplicas() {
        // The repository's long count is narrowed to int here.
        return (int) repository.countByParentWsusIsNotNull();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgWsusServer> readByDiscoverySource(DiscoverySource discoverySource) {
        return repository.findByDiscoverySource(discoverySource);
    }

    @Override
    @Transactional(readOnly = true)
    public PgWsusServer readById(Long id) {
        // A null id returns null without a query, and an unknown id also gives null through the
        // empty Optional.
        return id == null ? null : repository.findById(id).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgWsusServer> readById(Collection<Long> ids) {
        // Null or empty ids skip the query and return a new empty list that the caller may add to.
        return ids == null || ids.isEmpty() ? new ArrayList<>() : repository.findAllById(ids);
    }

    @Override
    @Transactional(readOnly = true)
    public PgWsusServer readByUid(String uuid) {
        return uuid == null ? null : repository.findFirstByUid(uuid);
    }

    @Override
    @Transactional(readOnly = true)
    public PgWsusServer readByEndpointServerId(Long id) {
        // Several rows may link to one endpoint server; only the first one the repository returns
        // is kept, and no match gives null.
        return id == null ? null : repository.findByEndpointServerId(id).stream().findFirst().orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public PgWsusServer readByEndpointServer(EndpointServer endpointServer) {
        return endpointServer == null ? null : repository.findByEndpointServer(endpointServer).stream().findFirst().orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public PgWsusServer getWsusMaster() {
        // The master is the first server without a parent; if none has been discovered yet, this
        // is null.
        return repository.findByParentWsusIsNull().stream().findFirst().orElse(null);
    }

    @Override
    @Transactional
    public PgWsusServer create(PgWsusServer server) {
        // create takes only unsaved servers and update only saved ones, while save takes either
        // and leaves the choice to the repository.
        if (server.getId() != null) {
            throw new IllegalArgumentException("A new WSUS server can not have an id: " + server);
        }
        return repository.save(server);
    }

    @Override
    @Transactional
    public PgWsusServer update(PgWsusServer server) {
        if (server.getId() == null) {
            throw new IllegalArgumentException("Only a persisted WSUS server can be updated: " + server);
        }
        return repository.save(server);
    }

    @Override
    @Transactional
    public PgWsusServer save(PgWsusServer server) {
        return repository.save(server);
    }

    @Override
    @Transactional
    public void save(List<PgWsusServer> servers) {
        repository.saveAll(servers);
    }

    @Override
    @Transactional
    public void delete(PgWsusServer server) {
        repository.delete(server);
    }

    @Override
    @Transactional
    public int deleteByParent(PgWsusServer server) {
        return repository.deleteByParent(server);
    }

    @Override
    @Transactional
    public int deleteByParentAndUuidNotIn(PgWsusServer server, Collection<String> uids) {
        // With null or empty uids, no child is left to keep, so every child of the server is
        // removed. With uids {a, b}, children a and b stay and every other child is deleted.
        if (uids == null || uids.isEmpty()) {
            return repository.deleteByParent(server);
        }
        return repository.deleteByParentAndUidNotIn(server, uids);
    }

    @Override
    @Transactional
    public int deleteByDiscoverySource(DiscoverySource discoverySource) {
        // deleted one by one, replicas before the master they refer to, so that each removal reaches the listeners
        List<PgWsusServer> servers = repository.findByDiscoverySource(discoverySource);
        // Booleans sort false before true, so servers with a parent (key false) come first and the
        // master (key true) comes last.
        servers.sort(Comparator.comparing(server -> server.getParentWsus() == null));
        repository.deleteAll(servers);
        return servers.size();
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> getAllEndpointServerIds() {
        // Copying into a HashSet drops repeated endpoint server ids.
        return new HashSet<>(repository.findAllEndpointServerIds());
    }
}
