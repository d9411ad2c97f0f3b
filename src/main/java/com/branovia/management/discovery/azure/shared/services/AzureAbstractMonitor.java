/*
 * Keeps the stored endpoints of one Azure discovery source in step with what the subclass's
 * retrieveVms returns. Each pass publishes one refresh event listing the added, changed and
 * deleted ids. startMonitor asks for full data and doMonitor does not; both run the same pass.
 * Deletions run before creations and updates, and the event is sent before any retrieval errors
 * are thrown, so a pass with errors still stores and announces what it could.
 */
package com.branovia.management.discovery.azure.shared.services;

import com.google.common.base.Objects;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.discovery.azure.arm.dtos.AzureResourceManagementEndpointsDto;
import com.branovia.management.discovery.exceptions.RunningWithErrorsException;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared monitoring pass of the Azure sources: the subclass fetches the VMs; this class stores the
 * new ones under the source with the source's tag, updates the changed ones, and deletes the ones
 * Azure no longer lists. The first pass after a (re)start asks the subclass for full data.
 */
public abstract class AzureAbstractMonitor<T extends DiscoverySource> implements DiscoverySourceMonitor<T> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected TagService tagService;

    @Autowired
    protected BranoviaProperties branoviaProperties;

    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    private EndpointServerChangePublisher eventPublisher;

    /**
     * Implementations return the valid endpoints, the uuids of VMs that could not be read, and any
     * error messages; fetchFullData is true only when called from startMonitor.
     */
    protected abstract AzureResourceManagementEndpointsDto retrieveVms(boolean fetchFullData);

    /**
     * A null result is handled: then no tag is added to new or existing endpoints.
     */
    public abstract Tag getDiscoverySourceTag();

    @Override
    public void startMonitor() {
        monitor(true);
    }

    @Override
    public void doMonitor() {
        monitor(false);
    }

    private void monitor(boolean fetchFullData) {
        AzureResourceManagementEndpointsDto endpointsDto = retrieveVms(fetchFullData);
        List<EndpointServer> endpoints = endpointsDto.getValidEndpoints();

        RefreshEventDetails endpointEvent = new EndpointServerRefreshDetailsEvent();
        handleRemovedEndpoints(endpoints, endpointsDto.getInvalidEndpointsUuids(), endpointEvent);
        handleNewAndUpdatedEndpoints(endpoints, endpointEvent);
        eventPublisher.sendRefreshEvent(endpointEvent);

        // Thrown only after saving and publishing, so the error reports the failures without
        // undoing the pass; the messages are joined with ", ".
        if (endpointsDto.wereErrors()) {
            throw new RunningWithErrorsException(String.join(", ", endpointsDto.getErrorMessages().stream()
                    .map(String::valueOf).collect(Collectors.toList())));
        }
    }

    /**
     * A stored endpoint Azure no longer lists is deleted unless it is ok, powered and connected.
     * Endpoints that failed to load this pass are kept.
     */
    private void handleRemovedEndpoints(List<EndpointServer> endpoints, Set<String> invalidUuids, RefreshEventDetails endpointEvent) {
        // Whether a stored endpoint is still present is judged by instance uuid alone.
        Set<String> uuids = endpoints.stream().map(EndpointServer::getInstanceUuid).collect(Collectors.toSet());
        for (EndpointServer persisted : endpointService.readByDiscoverySource(getDiscoverySource())) {
            // All three conditions must hold: not returned this pass, not among the failed uuids,
            // and not ok, powered and connected. An endpoint that Azure no longer lists but that
            // is still ok, powered and connected stays until a later pass finds it otherwise.
            if (!uuids.contains(persisted.getInstanceUuid()) && !invalidUuids.contains(persisted.getInstanceUuid())
                    && !persisted.isOkPoweredAndConnected()) {
                logger.debug("Deleting Azure endpoint {}", persisted.getName());
                endpointService.delete(persisted);
                endpointEvent.getDeleted().add(persisted.getId());
            }
        }
    }

    private void handleNewAndUpdatedEndpoints(List<EndpointServer> endpoints, RefreshEventDetails endpointEvent) {
        Tag sourceTag = getDiscoverySourceTag();
        for (EndpointServer endpoint : endpoints) {
            // An endpoint found by its instance uuid is updated in place; its discovery source is
            // left as it is, since updateVmObject never touches it.
            EndpointServer persisted = endpointService.readByInstanceUuid(endpoint.getInstanceUuid());
            if (persisted == null) {
                // Only new endpoints get the source and its tag, and they get them before create
                // so that both are stored with the first save.
                endpoint.setDiscoverySource(getDiscoverySource());
                if (sourceTag != null) {
                    endpoint.getTags().add(sourceTag);
                }
                // The event takes its id from the object that create returns, which is the stored
                // one.
                endpoint = endpointService.create(endpoint);
                endpointEvent.getAdded().add(endpoint.getId());
            } else if (updateVmObject(persisted, endpoint, sourceTag)) {
                endpointService.update(persisted);
                endpointEvent.getChanged().add(persisted.getId());
            }
        }
    }

    /**
     * Copies each differing field from the fresh endpoint onto the stored one and reports whether
     * anything changed; comparisons are null-safe.
     */
    private boolean updateVmObject(EndpointServer persisted, EndpointServer endpoint, Tag sourceTag) {
        boolean needUpdate = false;
        if (!Objects.equal(persisted.getName(), endpoint.getName())) {
            persisted.setName(endpoint.getName());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getHostName(), endpoint.getHostName())) {
            persisted.setHostName(endpoint.getHostName());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getDnsName(), endpoint.getDnsName())) {
            persisted.setDnsName(endpoint.getDnsName());
            needUpdate = true;
        }
        // IPs are compared as sets, so neither order nor duplicates count: [a, b] equals [b, a,
        // a]. When they differ, the new list is stored as it came.
        if (!Objects.equal(persisted.getIps() == null ? null : new HashSet<>(persisted.getIps()),
                endpoint.getIps() == null ? null : new HashSet<>(endpoint.getIps()))) {
            persisted.setIps(endpoint.getIps());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getPowerState(), endpoint.getPowerState())) {
            persisted.setPowerState(endpoint.getPowerState());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAzureResourceGroup(), endpoint.getAzureResourceGroup())) {
            persisted.setAzureResourceGroup(endpoint.getAzureResourceGroup());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAzureLocation(), endpoint.getAzureLocation())) {
            persisted.setAzureLocation(endpoint.getAzureLocation());
            needUpdate = true;
        }
        // The guest OS name is only filled in, never overwritten or cleared: a stored name stays
        // even if Azure now reports another one or none.
        if (persisted.getGuestOSFullName() == null && endpoint.getGuestOSFullName() != null) {
            persisted.setGuestOSFullName(endpoint.getGuestOSFullName());
            needUpdate = true;
        }
        // The source tag is added when it is missing; other tags on the stored endpoint are never
        // removed here.
        if (sourceTag != null && !persisted.getTags().contains(sourceTag)) {
            persisted.getTags().add(sourceTag);
            needUpdate = true;
        }
        return needUpdate;
    }
}
