/*
 * Joins two records of the same machine when a connector GUID reported for one server is already
 * held by another server in the cache. Both the persisted EndpointServer rows and the in-memory
 * BaseVlinkState entries are merged. merge(server, guid) either just records the GUID, or hands
 * off to merge(from, to), which picks which side survives according to connector presence and the
 * WEB protocol. doMerge then runs a fixed sequence: copy fields, move task items, publish a merge
 * event, delete the losing row, update the surviving row, drop the losing entry from the cache,
 * copy cache state, notify clients and write an audit log entry.
 */
package com.branovia.es.server;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.data.BaseVlinkStateType;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.vlink.EndpointMergeHelper;
import com.branovia.event.EndpointServerMergeEvent;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.ModelChangeListener;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.DiscoverySourcePrioUtil;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EndpointMergeHelperImpl implements EndpointMergeHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    private AgentTaskItemService agentTaskItemService;

    @Autowired
    private LogService logService;

    @Autowired
    @Qualifier("EventGeneratorForClients")
    private ModelChangeListener clientListener;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private DiscoverySourcePrioUtil discoverySourcePrioUtil;

    @Override
    @Async
    public void mergeAsync(BaseVlinkState server, String vlinkGuid, long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
        }
        merge(server, vlinkGuid);
    }

    @Override
    public void merge(BaseVlinkState server, String vlinkGuid) {
        // Exit early if the server already has this GUID.
        if ((server == null) || (Strings.isNullOrEmpty(vlinkGuid))) {
            return;
        }
        // The server's current GUID; if it already equals the reported one there is nothing to do.
        String theVlinkGuid = server.getAllIds().getVlinkGuid();
        if (Objects.equals(theVlinkGuid, vlinkGuid)) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("About merging {} with vlinkGuid '{}'", server, vlinkGuid);
        }

        // Looks up in the cache which server, if any, already owns the reported GUID.
        BaseVlinkState serverToMergeWith = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
        if (serverToMergeWith == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Server with vlinkGuid '{}' wasn't found. Server {} will be updated vlinkGuid '{}'", vlinkGuid, server, vlinkGuid);
            }
            updateVlinkGuid(server, vlinkGuid);
        } else {
            // A server with no GUID yet gets the reported one written to its row and cache entry
            // before the two servers are merged.
            if (theVlinkGuid == null) {
                updateVlinkGuid(server, vlinkGuid);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Server with coreServerId '{}' was found. Server {} will be merged with '{}'", vlinkGuid, server, serverToMergeWith);
            }
            merge(server, serverToMergeWith);
        }
    }

    private void updateVlinkGuid(BaseVlinkState server, String vlinkGuid) {
        // The row is found through the server's vlink id and saved before the cache is changed, so
        // the database holds the GUID before the cache entry does.
        EndpointServer endpoint = endpointService.readByCoreServerIdNotSecured(server.getVlinkId());
        endpoint.setConnectorGuid(vlinkGuid);
        endpointService.update(endpoint);
        CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(server, vlinkGuid);
        if (logger.isDebugEnabled()) {
            logger.debug("update is done");
        }
    }

    @Override
    public BaseVlinkState merge(BaseVlinkState from, BaseVlinkState to) {

        // Two states with the same vlink id describe one server, so nothing is merged and the
        // target is returned as is.
        if (from.getVlinkId().equals(to.getVlinkId())) {
            return to;
        }

        // prefer keeping the server that has a connector installed

        BaseVlinkState merged;

        // doMerge(a, b) folds a into b and keeps b. Example: if from has a connector and to does
        // not, the else branch calls doMerge(to, from), so from survives. If neither has a
        // connector, from is folded into to.
        if (!from.isConnectorInstalledOnServer() && !to.isConnectorInstalledOnServer()) {
            merged = doMerge(from, to);
        } else if (from.isConnectorInstalledOnServer() && to.isConnectorInstalledOnServer()) {
            // This check ignores case, like the WEB checks in copyData.
            if ("WEB".equalsIgnoreCase(from.getProtocolInUse())) {
                // With both connectors installed, a source using the WEB protocol is the one kept,
                // and to is folded into it.
                merged = doMerge(to, from);
            } else {
                merged = doMerge(from, to);
            }
        } else {
            if (from.isConnectorInstalledOnServer()) {
                merged = doMerge(to, from);
            } else {
                merged = doMerge(from, to);
            }
        }

        return merged;
    }

    /**
     * Returns the state being folded away, unchanged, when either row is missing from the
     * database; callers then get that state back instead of the survivor.
     */
    private BaseVlinkState doMerge(BaseVlinkState from, BaseVlinkState to) {
        EndpointServer endpointFrom = endpointService.readByCoreServerIdNotSecured(from.getVlinkId());
        EndpointServer endpointTo = endpointService.readByCoreServerIdNotSecured(to.getVlinkId());

        if (endpointFrom == null || endpointTo == null) {
            return from;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("merging {} to {}", from, to);
        }

        // The fields are copied while both rows still exist, because the source row is deleted a
        // few steps later.
        copyData(endpointFrom, endpointTo);
        agentTaskItemService.moveAgentTaskItemsToNewServer(endpointFrom, endpointTo);
        // The event carries both rows and is published before the source row is deleted.
        eventPublisher.publishEvent(new EndpointServerMergeEvent(this)
                .setFromEndpointServer(endpointFrom)
                .setToEndpointServer(endpointTo));
        endpointService.delete(endpointFrom);
        endpointService.update(endpointTo);
        // The losing state leaves the cache before its GUID and token are copied onto the
        // survivor's cache entry.
        CacheHelper.getInstance().getServerCacheMap().removeServer(from);
        copyData(from, to);

        // Clients are told that the source row's id was deleted.
        clientListener.onModelChange(new EndpointServerRefreshDetailsEvent(RefreshEventDetails.RefreshDetailsEventType.DELETED, endpointFrom.getId()), 0);
        logService.log(LogLevel.INFO,
                Messages.message("merge_endpoint", new String[]{endpointFrom.getHostName(), endpointFrom.getIps().toString()}),
                null, null);
        if (logger.isDebugEnabled()) {
            logger.debug("merge is done");
        }

        return to;
    }

    private void copyData(EndpointServer from, EndpointServer to) {

        // A STANDALONE target takes the source's descriptive, virtualization and cloud fields
        // wholesale. Its type and discovery source come from the pair that resolvePrecedence
        // returns: getFirst gives the discovery source and getSec the machine type.
        if (to.getType() == MachineType.STANDALONE) {
            Pair<DiscoverySource, MachineType> highPrioDs = discoverySourcePrioUtil.resolvePrecedence(from.getDiscoverySource(), to.getDiscoverySource());
            to.setIps(from.getIps());
            to.setType(highPrioDs.getSec());
            to.setName(from.getName());
            to.setInstanceUuid(from.getInstanceUuid());
            to.setGuestOS(from.getGuestOS());
            to.setDiscoverySource(highPrioDs.getFirst());
            to.setRefValue(from.getRefValue());
            to.setEsxHostName(from.getEsxHostName());
            to.setVmxPath(from.getVmxPath());
            to.setHostVersion(from.getHostVersion());
            to.setToolsStatus(from.getToolsStatus());
            to.setToolsRunningStatus(from.getToolsRunningStatus());
            to.setToolsVersion(from.getToolsVersion());
            to.setProperties(from.getProperties());
            to.setAwsPublicDnsName(from.getAwsPublicDnsName());
            to.setAwsPublicIpAddress(from.getAwsPublicIpAddress());
            to.setAwsRegion(from.getAwsRegion());
            to.setAwsInstanceType(from.getAwsInstanceType());
            to.setAwsVirtualzation(from.getAwsVirtualzation());
            to.setAwsLaunchTime(from.getAwsLaunchTime());
            to.setAwsZone(from.getAwsZone());
            to.setVlinkLoaderVersion(from.getVlinkLoaderVersion());
            to.setToolsOverviewLastUpdated(from.getToolsOverviewLastUpdated());
            to.setClusterName(from.getClusterName());
            to.setDataCenterName(from.getDataCenterName());        
        }

        // Host and DNS names are overwritten only with non-empty values, so a blank source value
        // never erases the target's name.
        if (!Strings.isNullOrEmpty(from.getHostName())) {
            to.setHostName(from.getHostName());
        }
        
        if (!Strings.isNullOrEmpty(from.getDnsName())) {
            to.setDnsName(from.getDnsName());
        }

        // A target using the WEB protocol, in any letter case, keeps its own connector GUID and
        // token; any other target takes the source's.
        if (!"WEB".equalsIgnoreCase(to.getProtocolInUse())) {
            to.setConnectorGuid(from.getConnectorGuid());
            to.setConnectorToken(from.getConnectorToken());
        }

        // The target's tags are saved before the source tags are added, so the log line can
        // compare the old tags with the new ones.
        List<Tag> oldTags = new LinkedList<>(to.getTags());
        to.getTags().addAll(from.getTags());
        if (branoviaProperties.getLogTagsChangesEnabled()) {
            logger.info(EndpointServer.getTagLogString("EndpointMergeHelperImpl.copyData", to, oldTags));
        }

        // The target keeps its own credentials and first-discovery time when it has them; the
        // source's values fill them only when they are null.
        if (to.getCredentials() == null) {
            to.setCredentials(from.getCredentials());
        }
        if (to.getInitialDiscoveredTime() == null) {
            to.setInitialDiscoveredTime(from.getInitialDiscoveredTime());
        }

        // The discovery file version always comes from the source, whatever it is.
        to.setDiscoveryFileVersion(from.getDiscoveryFileVersion());
           
    }

    private void copyData(BaseVlinkState from, BaseVlinkState to) {

        // This mirrors the row-level copy for the cached state: a STANDALONE entry takes the
        // source's type, vSphere, Azure, host-name, channel and loader data.
        if (to.getType() == BaseVlinkStateType.STANDALONE) {
            to.setType(from.getType());
            to.setVsphereData(from.getVSphereData());
            to.setAzureData(from.getAzureData());
            to.setGuestHostName(from.getGuestHostName());
            to.setChannelDir(from.getChannelDir());
            to.setVlinkLoaderVersion(from.getVlinkLoaderVersion());
        }

        if (!"WEB".equalsIgnoreCase(to.getProtocolInUse())) {
            // The GUID is set through the cache map's setVlinkGuid, the same call updateVlinkGuid
            // uses, rather than through a setter on the state itself.
            CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(to, from.getAllIds().getVlinkGuid());
            to.setAccessToken(from.getAccessToken());
        }

        if (to.getCredentials() == null) {
            to.setCredentials(from.getCredentials());
        }

        // As with the rows, the discovery file version is always taken from the source state.
        to.setDiscoveryFileVersion(from.getDiscoveryFileVersion());
          
    }
}
