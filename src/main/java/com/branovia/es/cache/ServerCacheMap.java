/*
 * Indexes server state objects in one concurrent map under several kinds of key: each server sits
 * under its vlink id and, when set, its vlink guid, so either id finds the same object. Adding a
 * server may push its status to the queue. Removing one deletes every key it knows of, then ends
 * any parked long-poll request for its vlink id.
 */
package com.branovia.es.cache;

import com.branovia.es.communication.longpoll.LongPollConnectionRepository;
import com.branovia.es.sm.BaseVlinkState;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCacheMap {

    static final Logger logger = LoggerFactory.getLogger(ServerCacheMap.class);

    // all types of connector ids (cs id, vlink guid) may be located in this map

    private Map<String,BaseVlinkState> serverCache = new ConcurrentHashMap<>();

    /**
     * The old guid key must be removed before the guid is overwritten, because afterwards that key
     * can no longer be read from the server; a null guid only unlinks the server.
     */
    public void setVlinkGuid(BaseVlinkState server, String vlinkGuid){
        // remove the entry of the old vlink guid
        removeFromVlinkGuidMap(server);

        // set the new vlink guid
        server.getAllIds().setVlinkGuid(vlinkGuid);

        // add entries to the maps
        if (vlinkGuid != null)
            addToVlinkGuidMap(server);
    }

    public BaseVlinkState getServerByCoreServerId(String serverId) {
        return serverCache.get(serverId);
    }

    public BaseVlinkState getServerByConnectorGuid(String vlinkGuid) {
        return serverCache.get(vlinkGuid);
    }

    /**
     * Keeps only entries whose key ends in -CS, which skips the guid and uuid entries of the same
     * server; the result is a new list, not a live view.
     */
    public Collection<BaseVlinkState> getAllBaseServers() {
        return serverCache.entrySet().stream()
                .filter( entry -> entry.getKey().endsWith( "-CS" ) ) // find entries whose keys end with -CS
                .map( Map.Entry::getValue ) // get the values (aka server)
                .collect( Collectors.toList() ); // create list of servers
    }

    public void addServer(BaseVlinkState server) {
        if(logger.isTraceEnabled())
            logger.trace("Adding server with cs-id {}", server.getVlinkId());

        serverCache.put(server.getVlinkId(), server);

        addToVlinkGuidMap(server);

        // Status is sent only after the server is indexed under its keys, and only when a
        // connector is installed on it.
        if (server.isConnectorInstalledOnServer()) {
            server.sendStatusToQueue(false);
        }
    }

    private void addToVlinkGuidMap(BaseVlinkState server) {
        String connectorGuid = server.getAllIds().getVlinkGuid();
        if (connectorGuid != null) {
            if(logger.isTraceEnabled())
                logger.trace("Adding server with connector-guid {}", connectorGuid);
            serverCache.put(connectorGuid, server);
        }
    }

    /**
     * An unknown core id only logs a warning, so no long-poll connection is closed for it.
     */
    public void removeServer(String coreId){

        BaseVlinkState server = serverCache.get(coreId);
        if (server == null)
        {
            logger.warn("Asked to remove non-existent server {}, ignoring", coreId);
            return;
        }

        removeServer(server);
    }

    public void removeServer(BaseVlinkState server)
    {
        if (server == null)
        {
            logger.warn("Asked to remove NULL server - ignoring");
            return;
        }

        // Every key is read from the server object itself, so it must still hold the ids it was
        // indexed under when this runs.
        removeFromVmwareUuidMap(server);

        removeFromVlinkGuidMap(server);

        removeFromMainMap(server);

        // A parked long-poll request for this vlink id is answered with HTTP 204; with none
        // parked, the call just logs and returns.
        LongPollConnectionRepository.getInstance().completeConnectionAndRemoveFromRepository(server.getVlinkId(), 204);
    }

    private void removeFromVmwareUuidMap(BaseVlinkState server) {
        String vmuuid = server.getAllIds().getUniqueVmwareUuid();
        if (null != vmuuid) {
            if (logger.isInfoEnabled())
                logger.info("Removing server with UniqueVmwareUuid {}", vmuuid);
            serverCache.remove(vmuuid);
        }
    }

    private void removeFromVlinkGuidMap(BaseVlinkState server) {
        String vlinkGuid = server.getAllIds().getVlinkGuid();
        if (null != vlinkGuid) {
            if (logger.isInfoEnabled())
                logger.info("Removing server with vlinkGuid {}", vlinkGuid);
            serverCache.remove(vlinkGuid);
        }
    }

    private void removeFromMainMap(BaseVlinkState server) {
        if (logger.isInfoEnabled())
            logger.info("Removing server with VlinkId {}", server.getVlinkId());
        serverCache.remove(server.getVlinkId());
    }
}
