package com.branovia.management.discovery.wsus.services;

import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;
import java.util.Set;

/**
 * The new-endpoint flag covers the whole list, so new and known endpoint servers need separate
 * calls.
 */
public interface WsusDsComputerService {

    /**
     * Persists the given PgComputers returned from WSUS, and also persists previously unknown EndpointServers.
     */
    void handleNewAndUpdatedPgComputers(List<PgComputer> newPgComputers, boolean isNewEndpointServer) throws PermissionException;

    /**
     * Removes from the persistent layer all EndpointServers for which we can't find a corresponding PgComputer in this source
     * @param persistedEndpointServerIds - IDs of all FREE EndpointServers of this source (i.e. those which should hold a Computer)
     */
    void syncRemovalToEndpointServers(Set<Long> persistedEndpointServerIds);

    /**
     * Removes all PgComputers that share the given hostnames
     * @param hostNames - Full names of Computers to remove
     * @return - Set of IDs of EndpointServers associated with these PgComputers
     */
    Set<Long> removePgComputersByListAndReturnCorrespondentEndpointServerIds(Set<String> hostNames);

    /**
     * The source is set here rather than passed to each method, as on WsusClient.
     */
    void setDiscoverySource(WsusDiscoverySource discoverySource);

}
