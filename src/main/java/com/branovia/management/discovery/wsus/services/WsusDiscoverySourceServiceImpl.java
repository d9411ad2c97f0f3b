/*
 * Manages WSUS discovery sources, each tied to one connected endpoint server. Creating a source
 * checks that the hostname resolves to a connected endpoint not already used by a source, then
 * saves the source, audits it, adds it to monitoring, records a WSUS server for it and starts a
 * fetch of WSUS updates from that endpoint. The other methods look up a source by id, check that a
 * hostname resolves, or list the endpoints of all sources.
 */
package com.branovia.management.discovery.wsus.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.repositories.WsusDiscoverySourceRepository;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.patchgovernance.services.WsusUpdateService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class WsusDiscoverySourceServiceImpl implements WsusDiscoverySourceService {

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private WsusDiscoverySourceRepository repository;

    /**
     * Injected as a lazy proxy, so the real bean is resolved on its first use in postCreate.
     */
    @Autowired
    @Lazy
    private MonitoringScheduler monitoringScheduler;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    @Lazy
    private WsusUpdateService wsusUpdateService;

    @Autowired
    private LogService logService;

    @Autowired
    private PgWsusServerService pgWsusServerService;

    /**
     * Needs the MANAGE_DISCOVERY_SOURCE authority. Everything runs in one transaction, so a
     * runtime exception in a later step rolls back the saved source under Spring's default rules.
     */
    @Override
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public WsusDiscoverySource create(final String name, final String hostname) {

        final List<EndpointServer> endpointServers = endpointServerService.readConnectedEndpointByNameOrDnsnameOrHostnameOrIp(hostname);
        WsusDiscoverySource wsusDiscoverySource;

        if(!endpointServers.isEmpty()) {
            // Only the first matching endpoint is used, both for the duplicate check and as the
            // source's endpoint. A second source on the same endpoint is rejected with a message
            // naming the hostname.
            wsusDiscoverySource = repository.findByEndpointServer(endpointServers.get(0));
            if (wsusDiscoverySource != null) {
                throw new  IllegalArgumentException(Messages.message("ds.err.wsus.exists", new String[]{hostname}));
            }
        } else {
            throw new IllegalArgumentException("Could not find a proper connected endpoint");
        }

        wsusDiscoverySource = new WsusDiscoverySource();
        wsusDiscoverySource.setName(name);
        final EndpointServer endpointServer = endpointServers.get(0);
        wsusDiscoverySource.setEndpointServer(endpointServer);

        // saveAndFlush writes the row immediately, before the audit entry and the monitoring
        // registration.
        wsusDiscoverySource = postCreate(repository.saveAndFlush(wsusDiscoverySource));
        // the source's WSUS host is the master that the replicas it reports attach to
        pgWsusServerService.create(new PgWsusServer().setDiscoverySource(wsusDiscoverySource).setEndpointServer(endpointServer));

        /* update WSUS updates data */
        wsusUpdateService.fetchWsusUpdates(endpointServer);
        return wsusDiscoverySource;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public WsusDiscoverySource update(final Long id, final String hostname) {
        return null;
    }

    /**
     * An unknown id raises IllegalArgumentException with the id in its message, not a null return.
     */
    @Override
    public WsusDiscoverySource getById(final Long id) {
        return repository.findById(id).orElseThrow(
                () -> new IllegalArgumentException("Could not find discovery source with id: " + id));
    }

    /**
     * Read-only, and joins an existing transaction if one is active. It returns normally when at
     * least one connected endpoint matches, and throws otherwise.
     */
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public void test(final String hostname) {
        final List<EndpointServer> servers = endpointServerService.readConnectedEndpointByNameOrDnsnameOrHostnameOrIp(hostname);
        if (servers.isEmpty()) {
            throw new IllegalArgumentException("Could not find a proper connected endpoint");
        }
    }

    /**
     * Sources whose endpoint is null are left out, so the list can be shorter than the number of
     * sources.
     */
    @PermitAll
    @Transactional
    @Override
    public List<EndpointServer> getAllWsusEndpoints() {
        return repository.findAll().stream().map(WsusDiscoverySource::getEndpointServer).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Writes the "created" audit message with the source's description, then adds the source to
     * the monitoring scheduler.
     */
    private WsusDiscoverySource postCreate(final WsusDiscoverySource discoverySource) {

        writeToLog(Messages.message("ds.all.created", new String[]{discoverySource.getObjectDescription()}));
        monitoringScheduler.add(discoverySource);
        return discoverySource;
    }

    /**
     * Written at AUDIT level and attributed to the logged-in user.
     */
    private void writeToLog(final String logMessage) {
        logService.log(LogLevel.AUDIT, logMessage, null, authorizationService.readLoggedInUser());
    }
}
