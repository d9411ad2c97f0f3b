/*
 * Turns connector status reports into updates of the in-memory server state and into published
 * EndpointServer snapshots. processIncoming first filters each status by sequence number, then
 * handles connector-originated statuses whose endpoint digest differs from the stored one. For
 * those it publishes a fresh detached EndpointServer, copies versions, MAC, channel dir, packages,
 * agents, sequence number, digest and OS properties into the server, and appends new event-log
 * messages to the status cache. The sequence number and the time it last rose are persisted
 * through EndpointServerUpdaterFromRuntime and reloaded by resetLastSequenceNumber. statusHash
 * lives only in memory, and isStaleStatus compares the last update time with the configured
 * disconnect time.
 */
package com.branovia.es.sm;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.base.Strings;
import com.branovia.es.EsAgent;
import com.branovia.es.EsMachine;
import com.branovia.es.EventData;
import com.branovia.es.LogLevel;
import com.branovia.es.StatusData;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.ConnectorStatusReader;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Agent;
import com.branovia.es.data.AgentStateEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.vlink.EndpointMergeHelper;
import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.install.Installer;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;
import com.branovia.os.OsPropertiesImpl;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.packaging.Packaging;
import com.branovia.service.EndpointServerUpdaterFromRuntime;
import com.branovia.utils.Pair;
import com.branovia.vlink.VlinkProtocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class StatusStateUpdater {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Target of every update in this class; it also supplies the vlink id, the GUIDs, the token
     * and the agent map read while processing.
     */
    private final BaseVlinkState server;
    /**
     * Injected through the setter or fetched lazily from the Spring container by
     * getEndpointServerRuntimeUpdater; several private methods read this field directly and rely
     * on that getter having run first.
     */
    private EndpointServerUpdaterFromRuntime endpointServerRuntimeUpdater;
    /**
     * A value of -1 means no sequence number is known, so the first real status with a number
     * above -1 is treated as an increase.
     */
    private long lastSequenceNumber;
    /**
     * Set by processIncoming on every arrival and by publish; it stays null until then, and
     * isStaleStatus reports false for null.
     */
    private Date lastUpdateTime;
    /**
     * Digest of the last connector status that was applied. Null makes any non-null incoming
     * digest count as a change, which is how clearCurrentStatus forces reprocessing.
     */
    private transient byte[] statusHash;
    /**
     * Time the sequence number last increased; when the number then stays the same for longer than
     * the disconnect time, the connector is marked down.
     */
    private Date lastTimeOfDiffSeqNumber;
    /**
     * Maps raw OS version and architecture strings to enums; it is resolved from the Spring
     * container when the instance is built.
     */
    private final OsPropertiesNormalizer osPropertiesNormalizer = SpringBeanContainer.getInstance().getOsPropertiesNormalizer();

    /**
     * Loads the persisted sequence state right away, which may already pull the updater bean from
     * the Spring container.
     */
    public StatusStateUpdater(BaseVlinkState serverState) {
        this.server = serverState;
        resetLastSequenceNumber();
    }

    /**
     * Only the digest is dropped; the sequence number is kept, so the next status is still
     * filtered by number before its digest is compared.
     */
    public void clearCurrentStatus() {
        this.statusHash = null;
    }

    /**
     * Restores the sequence state from persistence. A missing updater, a missing pair or a null
     * number each fall back to -1, and the time then becomes null, which disables the
     * connector-down check.
     */
    public void resetLastSequenceNumber() {
        EndpointServerUpdaterFromRuntime endpointServerRuntimeUpdater = getEndpointServerRuntimeUpdater();
        if (endpointServerRuntimeUpdater == null) {
            this.lastSequenceNumber = -1L;
            this.lastTimeOfDiffSeqNumber = null;
        } else {
            // The pair holds the stored sequence number first and the time of its last change
            // second, as written by setLastStatusNumProperties.
            Pair<Long, Date> props = endpointServerRuntimeUpdater.getLastStatusNumProperties(server.getVlinkId());
            if (props == null) {
                this.lastSequenceNumber = -1L;
                this.lastTimeOfDiffSeqNumber = null;
            } else {
                Long propsFirst = props.getFirst();
                this.lastSequenceNumber = propsFirst == null ? -1L : propsFirst;
                this.lastTimeOfDiffSeqNumber = props.getSec();
            }
        }
    }

    public void setEndpointServerRuntimeUpdater(EndpointServerUpdaterFromRuntime endpointServerRuntimeUpdater) {
        this.endpointServerRuntimeUpdater = endpointServerRuntimeUpdater;
    }

    /**
     * Synchronized, so statuses for one server are applied one at a time. Last-collected time and
     * lastUpdateTime are recorded even for statuses that are rejected below.
     */
    public synchronized void processIncoming(VlinkStatus status) {
        // Besides recording collection, this call makes sure the updater field is set before the
        // check methods use it directly.
        getEndpointServerRuntimeUpdater().setLastStatusCollected(server.getVlinkId());
        this.lastUpdateTime = new Date();

        // The out-of-order check runs only when the number is not equal. The same-number check
        // also stores a higher number as a side effect, so a new number is remembered even if the
        // digest turns out unchanged.
        if (checkAndHandleSameSequenceNumber(status) || checkAndHandleOutOfOrderSequenceNumber(status)) {
            return;
        }

        // Only statuses coming from the connector itself are handled as a change in the status.
        if (status.isFromConnector() && !checkIfSameEndpointServerHashAsBefore(status)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing changed status (sequence number changed from {} to {})", lastSequenceNumber, status.getSeqNumber());
            }
            // A non-null statusHash always exists after this call, because updateHash runs inside
            // it.
            updateDatabaseAndMemory(status);
            // A GUID reported by the connector that differs from the one held for this server
            // triggers a merge of the server with that GUID.
            if (!Objects.equals(server.getAllIds().getVlinkGuid(), status.getVlinkGuid()))
                SpringBeanContainer.getInstance().getBean(EndpointMergeHelper.class).merge(server, status.getVlinkGuid());
        }
    }

    /**
     * Publishes a placeholder with no status, so publish sends empty address and feature lists and
     * no readiness data.
     */
    public void publishEmptyEndpointServerWithNoConnector() {
        EndpointServer detachedEndpointServer = createDetachedEndpointServerWithNoConnector();
        publish(detachedEndpointServer, null);
    }

    public boolean isStaleStatus() {
        return isStaleBy(lastUpdateTime);
    }

    /**
     * Compares byte contents; if both digests are null, they count as equal.
     */
    private boolean checkIfSameEndpointServerHashAsBefore(VlinkStatus status) {
        return Arrays.equals(statusHash, status.calculateEndpointStatusDigest());
    }

    /**
     * Web-origin statuses skip the same-number handling, yet the method still returns the raw
     * equality result, so an equal number stops processIncoming for them too. Only a strictly
     * higher number is stored here, and it also marks the VM as up.
     */
    private boolean checkAndHandleSameSequenceNumber(VlinkStatus status) {
        boolean sameSequenceNumber = status.getSeqNumber() == lastSequenceNumber;
        boolean checkSeqNum = (status.isOriginWeb() == false);

        if (checkSeqNum && sameSequenceNumber) {

            if (logger.isTraceEnabled()) {
                logger.trace("Status sequence number remained {}", status.getSeqNumber());
            }
            // With a disconnect time of 60000 ms and the last rise 61000 ms ago, the connector is
            // marked down on each repeat of the same number.
            if (isStaleBy(lastTimeOfDiffSeqNumber)) {
                endpointServerRuntimeUpdater.setConnectorDown(server.getVlinkId());
            }

        } else if (connectorUpdatedSeqNumberWasUpdated(status)) {
            lastSequenceNumber = status.getSeqNumber();
            lastTimeOfDiffSeqNumber = new Date();
            endpointServerRuntimeUpdater.setLastStatusNumProperties(server.getVlinkId(), lastSequenceNumber, lastTimeOfDiffSeqNumber);
            // Assume that any updated sequence number means that VM is up (at least as long as he talks...)
            server.markVmIsUp();
        }

        return sameSequenceNumber;
    }

    private boolean connectorUpdatedSeqNumberWasUpdated(VlinkStatus status) {
        return status.getSeqNumber() > lastSequenceNumber;
    }

    /**
     * With a last number of 100, an incoming 95 (gap 5) is dropped, while 90 (gap 10) or anything
     * lower passes on and is handled like a restart.
     */
    private boolean checkAndHandleOutOfOrderSequenceNumber(VlinkStatus status) {
        // Rejects out-of-order statuses that are only slightly older than the one already received
        if (status.getSeqNumber() < lastSequenceNumber && (lastSequenceNumber - status.getSeqNumber()) < 10) {
            logger.trace("New Status sequence number {} is lower then the one received already {}", status.getSeqNumber(), lastSequenceNumber);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Publishing runs before the server fields are updated, and events run last, after the agents
     * have been refreshed.
     */
    private void updateDatabaseAndMemory(VlinkStatus status) {
        createAndPublishDetachedEndpointServer(status);
        updateServerRuntimeState(status);
        updateEvents(status);
    }

    /**
     * The sequence number and digest are stored here, after the other fields, so a later status
     * with the same digest is skipped by processIncoming.
     */
    private void updateServerRuntimeState(VlinkStatus status) {
        updateConnectorVersion(status);
        updateDiscoveryVersion(status);
        updateLoaderVersion(status);
        updateHostnameMacAndChannelDir(status);
        updateVaiPackagesList(status);
        updateVagents(status);
        updateSeqNum(status);
        updateStatusVersion(status);
        updateHash(status);
        updateOsProperties(status);
    }

    private void updateDiscoveryVersion(VlinkStatus status) {
        if (status.getStatusProto().hasDiscovery()) {
            server.setDiscoveryFileVersion(status.getStatusProto().getDiscovery().getContentVersion());
        }
    }

    /**
     * The snapshot is built from the status, the vlink id and the time the sequence number last
     * rose, then given the protocol, GUID and token held by the server.
     */
    private void createAndPublishDetachedEndpointServer(VlinkStatus status) {
        EndpointServer newEndpointServer = ConnectorStatusReader.toEndpointServer(new EndpointServer(), status, server.getVlinkId(), lastTimeOfDiffSeqNumber);
        populateCalculatedRuntimeInfo(newEndpointServer);
        publish(newEndpointServer, status);
    }

    /**
     * Without a status, empty lists and null readiness are sent. The nested synchronized block
     * re-enters the lock when called from processIncoming and takes it when called from
     * publishEmptyEndpointServerWithNoConnector.
     */
    private void publish(EndpointServer detachedEndpointServer, VlinkStatus status) {
        List<String> coreServerAddresses = Collections.emptyList();
        List<String> supportedVlinkFeatures = Collections.emptyList();
        PatchingReadinessDto patchReadinessData = null;
        if (status != null) {
            coreServerAddresses = status.getCoreServerAddresses();
            if (status.getBranoviaPackage() != null) {
                supportedVlinkFeatures = status.getBranoviaPackage().getFlagsList();
                // Readiness is computed only when a package is reported; the feature flag decides
                // whether an uninitialized readiness yields an empty DTO or null.
                patchReadinessData = getPatchReadinessData(status.getStatusProto(), supportedVlinkFeatures.contains("PATCHING_READINESS"));
            }
        }
        synchronized (this) {
            getEndpointServerRuntimeUpdater().
                    setAllRelevantPropertiesFromRuntime(detachedEndpointServer, coreServerAddresses, supportedVlinkFeatures, patchReadinessData);
        }
        // lastUpdateTime is taken from the published snapshot's collection time, not from the
        // clock.
        this.lastUpdateTime = detachedEndpointServer.getLastStatusCollected();
    }

    /**
     * Returns null when nothing changed. It returns a DTO carrying only lastTested when the data
     * digest matches but a positive lastTested differs, and otherwise a fully parsed DTO, with the
     * new digest stored first.
     */
    private PatchingReadinessDto getPatchReadinessData(VlinkProtocol.Status status, boolean patchingReadinessSupported) {

        if (readinessNotInitialized(status)) {
            if (patchingReadinessSupported) {
                return new PatchingReadinessDto();
            } else
                return null;
        }

        // If the readiness hash is the same as the existing, return and create a dto object only if the lastTest is changed
        VlinkProtocol.PatchingReadiness patchingReadiness = status.getPatchingReadiness();
        String readinessData = patchingReadiness.getReadinessData();
        // MD5 hex of the raw readiness string's bytes in the platform default charset; it is used
        // only to detect change.
        String incomingReadinessDataDigest = DigestUtils.md5DigestAsHex(readinessData.getBytes());
        long lastTested = patchingReadiness.getLastTested();

        if (Objects.equals(server.getPatchingReadinessDigest(), incomingReadinessDataDigest)) {
            if (lastTested > 0 && !Objects.equals(server.getPatchingReadinessLastTested(), lastTested)) {
                server.setPatchingReadinessLastTested(lastTested);
                return new PatchingReadinessDto().setLastTested(lastTested);
            } else
                return null;
        } else {
            // The digest is stored before parsing, so data that later fails to parse is not parsed
            // again while it stays the same.
            server.setPatchingReadinessDigest(incomingReadinessDataDigest);
        }

        // A new lenient mapper is built on each call: unescaped control characters are accepted
        // and unknown JSON properties are ignored.
        ObjectMapper jsonMapper = JsonMapper.builder()
                .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
                .build();

        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        PatchingReadinessDto readinessDto;
        try {
            // Blank data parses as an empty object. Otherwise any text before the first brace is
            // cut, so "OK {...}" becomes "{...}"; data with no brace is left as it is, fails to
            // parse and yields an empty DTO.
            if (StringUtils.isBlank(readinessData))
                readinessData = "{}";
            else {
                int beginIndex = readinessData.indexOf("{");
                if (beginIndex > 0)
                    readinessData = readinessData.substring(beginIndex);
            }
            readinessDto = jsonMapper.readValue(readinessData.trim(), PatchingReadinessDto.class);
        } catch (IOException e) {
            logger.error("Cannot parse readiness data", e);
            readinessDto = new PatchingReadinessDto();
        }
        // A lastTested of zero or below is sent as null.
        readinessDto
                .setDelay(patchingReadiness.getPollingDelaySec())
                .setScriptDigest(patchingReadiness.getScriptDigest())
                .setLastTested(lastTested <= 0 ? null : lastTested);
        return readinessDto;
    }

    /**
     * Readiness counts as uninitialized when the block is absent, has no polling delay, or has a
     * delay of zero or less.
     */
    private boolean readinessNotInitialized(VlinkProtocol.Status status) {
        if (!status.hasPatchingReadiness())
            return true;
        VlinkProtocol.PatchingReadiness patchingReadiness = status.getPatchingReadiness();
        if (!patchingReadiness.hasPollingDelaySec())
            return true;
        return patchingReadiness.getPollingDelaySec() <= 0;
    }

    private EndpointServerUpdaterFromRuntime getEndpointServerRuntimeUpdater() {
        if (endpointServerRuntimeUpdater == null)
            endpointServerRuntimeUpdater = SpringBeanContainer.getInstance().getBean(EndpointServerUpdaterFromRuntime.class);
        return endpointServerRuntimeUpdater;
    }

    /**
     * Placeholder for a server without a connector: it keeps only the core server id and the MAC,
     * reports OK and ON, and marks the connector as not connected and not installed.
     */
    private EndpointServer createDetachedEndpointServerWithNoConnector() {
        EndpointServer detachedEndpointServer = new EndpointServer();
        detachedEndpointServer.setCoreServerId(server.getAllIds().getServerId());
        detachedEndpointServer.setLastStatusCollected(null);
        detachedEndpointServer.setVlinkVersion(null);
        detachedEndpointServer.setVlinkLoaderVersion(null);
        detachedEndpointServer.setCoreServerUrl(null);
        detachedEndpointServer.setChannelDir(null);
        detachedEndpointServer.setMacAddress(server.getMacAddress());
        detachedEndpointServer.setAgentInstallations(new HashSet<>());
        detachedEndpointServer.setStatus(EndpointServerStatus.OK);
        detachedEndpointServer.setPowerState(EndpointServerPowerState.ON);
        detachedEndpointServer.setVlinkState(VLinkState.NOT_CONNECTED);
        detachedEndpointServer.setVlinkStatus(VLinkStatus.NOT_INSTALLED);
        detachedEndpointServer.setProtocolInUse(null);
        detachedEndpointServer.setEventLogIndex(null);
        detachedEndpointServer.setVlinkFlagsFromList(null);
        detachedEndpointServer.setDiscoveryFileVersion(null);
        return detachedEndpointServer;
    }

    private void updateSeqNum(VlinkStatus status) {
        lastSequenceNumber = status.getSeqNumber();
    }

    private void updateStatusVersion(VlinkStatus status) {
        if (status.getStatusProto().hasStatusVersion()) {
            server.setStatusVersion(status.getStatusProto().getStatusVersion());
        }
    }

    private void updateHash(VlinkStatus status) {
        statusHash = status.calculateEndpointStatusDigest();
    }

    /**
     * The MAC is copied only when the loader config sets one. The channel dir is stored together
     * with the OS family normalized from the current vlink's OS version string.
     */
    private void updateHostnameMacAndChannelDir(VlinkStatus status) {
        Installer.VlinkLoaderConf vlinkConf = status.getVlinkConfiguration();

        if (vlinkConf.hasMacAddress()) {
            this.server.setMacAddress(vlinkConf.getMacAddress());
        }
        String channelDir = status.getStatusProto().getChannelDirPath();
        if (!Strings.isNullOrEmpty(channelDir)) {
            this.server.setChannelDirByOsFamily(channelDir, osPropertiesNormalizer.normalizeFamily(status.getStatusProto().getInstallStatus().getCurrentVlink().getOsver()));
        }
    }

    /**
     * A null version from the status never clears the stored one.
     */
    private void updateConnectorVersion(VlinkStatus status) {
        String connectorVersion = status.getVlinkVersion();
        if (null != connectorVersion && !connectorVersion.equals(server.getVlinkVersion())) {
            server.setVlinkVersion(connectorVersion);
        }
    }

    /**
     * Same rule as for the connector version: null is ignored and an equal value causes no write.
     */
    private void updateLoaderVersion(VlinkStatus status) {
        String ver = status.getVlinkLoaderVersion();
        if (null == ver)
            return;

        if (ver.equals(server.getVlinkLoaderVersion()))
            return;

        server.setVlinkLoaderVersion(ver);
    }

    /**
     * Replaced only when the lists are not equal, so an unchanged package list causes no write.
     */
    private void updateVaiPackagesList(VlinkStatus status) {
        @SuppressWarnings("deprecation")
        List<Packaging.PackageMeta> packages = status.getPackages();
        if (!packages.equals(server.getPackages())) {
            server.setPackages(packages);
        }
    }

    /**
     * Builds OS properties from the current vlink's version and architecture strings and stores
     * them only when they differ from the server's.
     */
    private void updateOsProperties(VlinkStatus status) {
        String osVer = status.getStatusProto().getInstallStatus().getCurrentVlink().getOsver();
        String osArch = status.getStatusProto().getInstallStatus().getCurrentVlink().getOsArch();
        OsName osName = osPropertiesNormalizer.normalizeName(osVer);
        OsFamily osFamily = osPropertiesNormalizer.normalizeFamily(osVer);
        OsArchitecture osArchitecture = osPropertiesNormalizer.normalizeArchitecture(osArch);
        OsProperties osProperties =
                new OsPropertiesImpl(osFamily, osArchitecture, osName);
        if (!osProperties.equals(server.getOsProperties())) {
            server.setOsProperties(osProperties);
        }
    }

    /**
     * Any level outside the five listed maps to null, which is then passed into EventData as the
     * level.
     */
    private LogLevel convertLevel(VlinkProtocol.EventMessage.LogLevel level) {
        switch (level) {
            case LDEBUG:
                return LogLevel.Debug;
            case LERROR:
                return LogLevel.Error;
            case LFATAL:
                return LogLevel.Fatal;
            case LINFO:
                return LogLevel.Info;
            case LWARNING:
                return LogLevel.Warn;
            default:
                return null;
        }
    }

    private String getDisplayName(Agent agent) {
        return agent.getName();
    }

    /**
     * Only messages past the server's stored event index are added. findIndexLocation gives the
     * start position, and -1 skips the whole batch. For a stored index of 7 with messages 5 to 9,
     * the messages after 7 are added and 9 is stored.
     */
    private void updateEvents(VlinkStatus status) {
        if (!status.getStatusProto().hasEventLog() || status.getStatusProto().getEventLog().getMessageCount() == 0) return;

        VlinkProtocol.EventLog eventLog = status.getStatusProto().getEventLog();
        if (status.getLastIndex() > server.getEventLogIndex()) {
            int nextPointer = status.findIndexLocation(server.getEventLogIndex());
            if (nextPointer == -1) return;
            int size = eventLog.getMessageCount();
            long tmpIndex = 0;
            for (int i = nextPointer; i < size; i++) {
                VlinkProtocol.EventMessage msg = eventLog.getMessage(i);
                Date date = new Date(msg.getTimestamp());
                EsAgent agent = new EsAgent(msg.getVagent().getPackageId().getDisplayName(),
                        msg.getVagent().getPackageId().getMinVlinkVersion());
                // Each event carries the machine built from the current server state and an agent
                // made from the package display name and minimum vlink version.
                EventData event = new EventData(convertLevel(msg.getLevel()), date, server.createEsMachine(),
                        agent, msg.getMessage().getPublicMessage(),
                        msg.getMessage().getDetailedMessage(), msg.getCategory());
                if (msg.hasRemediationPlanId()) {
                    event.setRemediationPlanId(msg.getRemediationPlanId());
                }
                if (msg.hasEventCode()) {
                    event.setEventCode(msg.getEventCode());
                }
                CacheHelper.getInstance().getStatusCache().getStatusData().addEvent(event);
                tmpIndex = msg.getMsgIndex();
            }
            // The stored index moves only when the last added message has a non-zero index.
            if (tmpIndex != 0)
                server.setEventLogIndexAndUpdateEndpointServer(tmpIndex);
        }
    }

    private void addEventToStatusData(String agentName, VlinkProtocol.AgentStatus.OperationalStatus operationalStatus) {
        EventData event = createEvent(agentName, operationalStatus);
        StatusData statusData = CacheHelper.getInstance().getStatusCache().getStatusData();
        statusData.addEvent(event);
    }

    /**
     * Status, config id and operational status are each updated. A health event is queued only
     * when the operational status computed from the health test results changed.
     */
    private boolean updateAgentProps(VlinkProtocol.AgentStatus vLinkAgent, Agent agent, AgentStateEnum agentState) {
        boolean statusChanged = agent.setStatus(agentState);
        boolean configChanged = agent.setVlinkConfigId(vLinkAgent.getConfigId());
        VlinkProtocol.AgentStatus.OperationalStatus calculatedOpStatusByHealthTests =
                ConnectorStatusReader.calculateOperationalStatusByHealthTestsResults(vLinkAgent.getRunnableResultsList());
        boolean operationalChanged = agent.setOperationalStatusAndCheckIfStatusChanged(calculatedOpStatusByHealthTests);
        if (operationalChanged) {
            addEventToStatusData(getDisplayName(agent), agent.getOperationalStatus());
        }
        return statusChanged || configChanged || operationalChanged;
    }

    private void updateVagents(VlinkStatus status) {
        VlinkProtocol.AgentsStatus agentsStatus = status.getAgentsStatus();

        // List of agent installed.
        // While checking the agents from the the vlink each agent installed is removed from list,
        // after checking all installed agents, the rest should be marked as not installed
        Set<String> installedAgentThatWereNotInStatusFile = getInstalledAgentsFromServer();


        // Each reported agent is found or created by payload name and version, and its package
        // name and version are refreshed before its state is applied.
        for (VlinkProtocol.AgentStatus vLinkAgentStatus : agentsStatus.getAgentStatusList()) {
            // find expected and actual
            Packaging.PackageId packId = vLinkAgentStatus.getVagentData().getPackageId().getId();
            Agent agent = getOrCreate(packId.getPayloadName(), packId.getPayloadVersion());
            update(agent, vLinkAgentStatus);
            // The key must match the format of the server's agent map keys, or reported agents
            // would be wrongly marked as not installed.
            installedAgentThatWereNotInStatusFile.remove(BaseServer.buildAgentKey(packId.getPayloadName(), packId.getPayloadVersion()));

            // FAILED is stored as STOPPED. STOPPING, INIT and PENDING_RESTART change only the
            // command status and leave status, config and operational status untouched.
            // NON_VIRTUALIZED sets both fields.
            switch (vLinkAgentStatus.getCurrentState()) {
                case RUNNING:
                    updateAgentProps(vLinkAgentStatus, agent, AgentStateEnum.RUNNING);
                    break;
                case STARTING:
                    updateAgentProps(vLinkAgentStatus, agent, AgentStateEnum.STARTING);
                    break;
                case STOPPED:
                case FAILED:
                    updateAgentProps(vLinkAgentStatus, agent, AgentStateEnum.STOPPED);
                    break;
                case STOPPING:
                    agent.setCommandStatus(AgentStateEnum.STOPPING);
                    break;
                case NON_VIRTUALIZED:
                    agent.setCommandStatus(AgentStateEnum.NOT_INSTALLED);
                    updateAgentProps(vLinkAgentStatus, agent, AgentStateEnum.NOT_INSTALLED);
                    break;
                case INIT:
                    agent.setCommandStatus(AgentStateEnum.INIT);
                    break;
                case PENDING_RESTART:
                    agent.setCommandStatus(AgentStateEnum.PENDING_RESTART);
                    break;

            }

            // Runs after the switch, so an expected state of RUNNING, STOPPED or NON_VIRTUALIZED
            // overwrites the command status set above.
            logIfAgentIsNotInExpectedState(vLinkAgentStatus, agent);
        }

        markAsNotInstalled(installedAgentThatWereNotInStatusFile);
    }

    /**
     * Besides logging, this sets the command status from the expected state; other expected states
     * leave it as it is.
     */
    private void logIfAgentIsNotInExpectedState(VlinkProtocol.AgentStatus vLinkAgentStatus, Agent agent) {
        switch (vLinkAgentStatus.getExpectedState()) {
            case RUNNING:
                agent.setCommandStatus(AgentStateEnum.RUNNING);
                break;
            case STOPPED:
                agent.setCommandStatus(AgentStateEnum.STOPPED);
                break;
            case NON_VIRTUALIZED:
                agent.setCommandStatus(AgentStateEnum.NOT_INSTALLED);
                break;
        }

        if (agent.getStatus() != agent.getCommandStatus() && logger.isDebugEnabled()) {
            logger.debug("Agent(vm - {}) {} should be {} but is {}", server.getVlinkId(), agent.getName(), agent.getStatus().name(), agent.getCommandStatus().name());
        }
    }

    /**
     * ACTIVE produces an Info event saying the vAgent is healthy; any other id produces a Warn.
     * The operational status message is used as the detail, and no agent is attached.
     */
    private EventData createEvent(String agentName, VlinkProtocol.AgentStatus.OperationalStatus operationalStatus) {
        boolean isActive = VlinkProtocol.AgentStatus.OperationalStatus.StatusID.ACTIVE.equals(operationalStatus.getId());
        String message = agentName + " health monitor" +
                (isActive ? " - vAgent on server " + server.getGuestHostName() + " is healthy" : " - detected an error on server " + server.getGuestHostName());
        EsMachine esMachine = server.createEsMachine();
        return new EventData(isActive ? LogLevel.Info : LogLevel.Warn, new Date(), esMachine, null, message, operationalStatus.getMessage(), null);
    }

    /**
     * Returns a copy, so removing keys while agents are processed leaves the server's agent map
     * unchanged.
     */
    private Set<String> getInstalledAgentsFromServer() {
        return new HashSet<String>(server.getAgents().keySet());
    }

    /**
     * Each key left over belongs to an agent that is in the server map but was absent from this
     * status.
     */
    private void markAsNotInstalled(Set<String> installedAgentThatWereNotUpdated) {
        for (String agentName : installedAgentThatWereNotUpdated) {
            server.getAgents().get(agentName).setStatus(AgentStateEnum.NOT_INSTALLED);
        }
    }

    private void update(Agent agent, VlinkProtocol.AgentStatus vLinkAgentStatus) {
        String pkgUName = ConnectorStatusReader.extractPkgUName(vLinkAgentStatus);
        String payloadVersion = vLinkAgentStatus.getVagentData().getPackageId().getId().getPayloadVersion();
        agent.setPkgUName(pkgUName);
        agent.setVersion(payloadVersion);
    }

    /**
     * New agents are added to the server immediately, so the agent key is present for later
     * lookups.
     */
    private Agent getOrCreate(String agentName, String agentVersion) {
        Agent agent = server.getAgent(agentName, agentVersion);
        if (agent == null) {
            agent = new Agent(agentName, agentVersion);

            server.addAgent(agent);
        }

        return agent;
    }

    /**
     * A null time is never stale. The check is strict: with 60000 ms configured, 60000 ms elapsed
     * is not stale, but 60001 ms is.
     */
    private boolean isStaleBy(Date lastTime) {
        if (null == lastTime)
            return false;
        long maxDuration = SystemConfig.getInstance().getDisconnectedTimeMs();
        return maxDuration < (System.currentTimeMillis() - lastTime.getTime());
    }

    /**
     * Copies the protocol, connector GUID and access token from the server's current state into
     * the snapshot.
     */
    private void populateCalculatedRuntimeInfo(EndpointServer detachedEndpointServer) {
        detachedEndpointServer.setProtocolInUse(server.getProtocolInUse());
        detachedEndpointServer.setConnectorGuid(server.getAllIds().getVlinkGuid());
        detachedEndpointServer.setConnectorToken(server.getAllIds().getHttpAccessToken());
    }
}
