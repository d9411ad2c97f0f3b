/*
 * Applies runtime state reported by a connected endpoint to the stored endpoint server record.
 * Small setters push single fields (protocol, link state, status, power state, event log index)
 * through EndpointServerComponent by core id, and log at debug level when the component reports a
 * change. The main path, setAllRelevantPropertiesFromRuntime, loads the persisted server by
 * machine id and copies properties onto it from the detached snapshot in a fixed order: simple,
 * hardware, cloud, vAgent, native agent, then connector. It may publish patching readiness and
 * reboot events along the way, then hands the entity back to the component. Agent collections are
 * reconciled by equals: matches are updated in place, unknown entries become new entities, most
 * absent ones are removed, and a flush follows each add/modify pass.
 */
package com.branovia.service;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventType;
import com.branovia.event.PatchingReadinessChangeEvent;
import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.Partition;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.VLinkState;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.utils.CollectionUtil;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.events.BaseVlinkStateRemoveEvent;
import com.branovia.vmanage.server.service.EndpointServerComponent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointServerUpdaterFromRuntimeImpl implements EndpointServerUpdaterFromRuntime {

  private static final Logger log = LoggerFactory.getLogger(EndpointServerUpdaterFromRuntimeImpl.class);

  @Autowired
  private EndpointVagentRuntimeUpdater vagentUpdater;
  @Autowired
  private EndpointNativeAgentRuntimeUpdater nativeAgentRuntimeUpdater;
  @Autowired
  private EndpointServerComponent endpointServerComponent;
  @Autowired
  private EndpointServerService endpointServerService;
  @Autowired
  private LogService logService;
  @Autowired
  private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;
  @Autowired
  private TimeService timeService;
  @Autowired
  private AgentTaskItemService agentTaskItemService;
  @Autowired
  private ToolService toolService;
  @PersistenceContext
  private EntityManager entityManager;
  @Autowired
  private SystemUserService systemUserService;
  @Autowired
  private ApplicationEventPublisher eventPublisher;
  @Autowired
  private SettingsService settingsService;
  /**
   * Injected through the setter below rather than by field injection; the partition lambdas read
   * this field only when they run, so it is set before first use.
   */
  private CollectionUtil collectionUtil;

  @Autowired
  public void setCollectionUtil(CollectionUtil collectionUtil) {
    this.collectionUtil = collectionUtil;
  }

  /**
   * Partitions are matched by name alone during the merge, so two partitions with the same name
   * count as the same partition whatever their sizes; compareNullable lets null names take part in
   * the comparison.
   */
  private Comparator<Partition> partitionNameComparator = (a, b) -> collectionUtil.compareNullable(a.getName(), b.getName());
  /**
   * Copies allocated, utilized and percentage from src to dst only where they differ, and returns
   * true if any field was copied. Example: allocated 100/100, utilized 40 in src and 55 in dst
   * sets dst utilized to 40 and returns true.
   */
  private BiFunction<Partition, Partition, Boolean> partitionUpdater = (src, dst) -> {
      boolean changed = false;
      if (0 != collectionUtil.compareNullable(src.getAllocated(), dst.getAllocated())) {
        dst.setAllocated(src.getAllocated());
        changed = true;
      }
      if (0 != collectionUtil.compareNullable(src.getUtilized(), dst.getUtilized())) {
        dst.setUtilized(src.getUtilized());
        changed = true;
      }
      if (0 != collectionUtil.compareNullable(src.getPercentage(), dst.getPercentage())) {
        changed = true;
        dst.setPercentage(src.getPercentage());
      }
      return changed;
  };

  @Override
  @Transactional
  public void setProtocolInUse(String coreId, String protocol) {
    if (log.isDebugEnabled()) log.debug("Updating stored protocol in use for server '{}' to: {}", coreId, protocol);
    // The component reports whether a row actually changed, so the follow-up debug line appears
    // only for real updates.
    boolean wasUpdated = endpointServerComponent.updateProtocolInUseByCoreId(coreId, protocol);
    if (wasUpdated && log.isDebugEnabled()) log.debug("protocol in use was changed for server '{}'", coreId);
  }

  @Override
  @Transactional
  public void setConnectorDisconnected(String coreId) {
    updateConnectorState(coreId, VLinkState.NOT_CONNECTED);
  }

  @Override
  @Transactional
  public void setConnectorDown(String coreId) {
    updateConnectorState(coreId, VLinkState.CONNECTOR_DOWN);
  }

  @Override
  @Transactional
  public void setConnectorConnected(String coreId) {
    // A connected link also implies the machine is running, so power state is forced to ON in the
    // same transaction.
    updateConnectorState(coreId, VLinkState.CONNECTED);
    updatePowerState(coreId, EndpointServerPowerState.ON);
  }

  private void updateConnectorState(String coreId, VLinkState vLinkState) {
    if (log.isDebugEnabled()) log.debug("Updating connector state for server '{}' to: {}", coreId, vLinkState);
    // Every link state, including NOT_CONNECTED and CONNECTOR_DOWN, also resets the server status
    // to OK.
    boolean wasUpdated = endpointServerComponent.updateVlinkStateAndStatusByCoreId(coreId, vLinkState, EndpointServerStatus.OK);
    if (wasUpdated && log.isDebugEnabled()) log.debug("connector state for server '{}' was changed to {}", coreId, vLinkState);
  }

  private void updatePowerState(String coreId, EndpointServerPowerState powerState) {
    if (log.isDebugEnabled()) log.debug("Updating machine power state for server '{}' to: {}", coreId, powerState);
    boolean wasUpdated = endpointServerComponent.updatePowerStateByCoreId(coreId, powerState);
    if (wasUpdated && log.isDebugEnabled()) log.debug("machine power state for server '{}' was changed to {}", coreId, powerState);
  }

  @Override
  @Transactional
  public void setStatus(String coreId, EndpointServerStatus endpointServerStatus) {
    if (log.isDebugEnabled()) log.debug("Updating connector status for server '{}' to: {}", coreId, endpointServerStatus);
    boolean wasUpdated = endpointServerComponent.updateStatusByCoreId(coreId, endpointServerStatus);
    if (wasUpdated && log.isDebugEnabled()) log.debug("connector status for server '{}' was changed to {}", coreId, endpointServerStatus);
  }

  @Override
  public void setLastStatusCollected(String coreId) {
    // Goes to EndpointServerService instead of the component used by the other setters, and the
    // method itself carries no @Transactional.
    endpointServerService.updateLastStatusCollectedByCoreServerId(coreId);
  }

  @Override
  @Transactional
  public void setEventLogIndex(String coreId, Long index) {
    if (log.isDebugEnabled()) log.debug("Updating EventLogIndex for server '{}' to: {}", coreId, index);
    boolean wasUpdated = endpointServerComponent.updateEventLogIndexByCoreId(coreId, index);
    if (wasUpdated && log.isDebugEnabled()) log.debug("EventLogIndex for server '{}' was changed to {}", coreId, index);
  }

  @Override
  @Transactional
  public void setAllRelevantPropertiesFromRuntime(EndpointServer detached, List<String> coreServerAddresses, List<String> supportedVlinkFeatures, PatchingReadinessDto readinessData) {
    // The detached snapshot is matched to its stored row only by machine id; all later steps
    // modify this managed instance.
    EndpointServer attached = endpointServerComponent.getVm(detached.getMachineId());
    // A null result means the connector is cached in memory but has no row. The remove event keyed
    // by core server id drops the cached link state, and the runtime exception aborts the
    // transaction so nothing partial is saved.
    if (attached == null) {
      log.error("Data mismatch, connector is found in memory cache but not in DB: {}, removing cache data to force rejoining ...", detached.getMachineId());
      eventPublisher.publishEvent(new BaseVlinkStateRemoveEvent(this).setCoreServerId(detached.getCoreServerId()));
      throw new IllegalArgumentException("Got unknown server to update: " + detached.getMachineId());
    }
    log.debug("Updating runtime properties for stored endpoint server");

    // Must run before updateConnectorProperties, because it compares the stored core server URL
    // with the new one and that later step overwrites the stored URL.
    if (branoviaAgentFeatureSupportUtil.isFallback(supportedVlinkFeatures)) {
      logFallback(attached.getObjectDescription(),
                  attached.getMachineId(),
                  attached.getCoreServerUrl(),
                  detached.getCoreServerUrl(),
                  coreServerAddresses);
    }

    // Order matters: simple properties may stamp the overview time, and the connector properties
    // come last so the fallback check above still saw the old URL.
    updateSimpleProperties(attached, detached);
    updateHardwareState(attached, detached);
    updateCloudInstanceMetaData(attached, detached);
    updateEndpointVagentsFromDetached(attached, detached.getAgentInstallations());
    updateEndpointNativeAgentsFromDetached(attached, detached);
    updateConnectorProperties(attached, detached);
    // Readiness is forwarded only when data was supplied and either it carries an explicit delay
    // or the global patching readiness setting is on.
    if (readinessData != null && (readinessData.getDelay() != null || patchingReadinessEnabled())) {
      eventPublisher.publishEvent(
        new PatchingReadinessChangeEvent(this)
          .setEndpointServer(attached)
          .setReadinessData(readinessData));
    }
    // Stamped on every runtime update, even if updateSimpleProperties already stamped it for new
    // IPs.
    attached.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
    endpointServerComponent.updateFromRuntime(attached);
  }

  private boolean patchingReadinessEnabled() {
    // A missing property counts as disabled; Boolean.parseBoolean yields true only for "true" in
    // any letter case.
    SProperty enabled = settingsService.getPropertyByKey(SettingsKeys.patchingReadinessEnabled);
    return enabled != null && Boolean.parseBoolean(enabled.getValue());
  }

  private void updateHardwareState(EndpointServer attached, EndpointServer detached) {
    HardwareState attachedHardwareState = attached.getHardwareState();
    HardwareState detachedHardwareState = detached.getHardwareState();
    // Missing states on either side are replaced by empty ones so the field comparisons cannot hit
    // null. An empty detached state clears every stored value; for example, a stored cpu count of
    // 4 becomes null.
    if (attachedHardwareState == null) {
      attachedHardwareState = new HardwareState();
    }
    if (detachedHardwareState == null) {
      detachedHardwareState = new HardwareState();
    }
    if (!Objects.equals(attachedHardwareState.getCpuCount(), detachedHardwareState.getCpuCount())) {
      logChangeIfNeeded("cpu count", attachedHardwareState.getCpuCount(), detachedHardwareState.getCpuCount());
      attachedHardwareState.setCpuCount(detachedHardwareState.getCpuCount());
    }
    if (!Objects.equals(attachedHardwareState.getCpuUtilizationMedianPercentage(), detachedHardwareState.getCpuUtilizationMedianPercentage())) {
      logChangeIfNeeded("cpu utilization median", attachedHardwareState.getCpuUtilizationMedianPercentage(), detachedHardwareState.getCpuUtilizationMedianPercentage());
      attachedHardwareState.setCpuUtilizationMedianPercentage(detachedHardwareState.getCpuUtilizationMedianPercentage());
    }
    if (!Objects.equals(attachedHardwareState.getMemTotalKB(), detachedHardwareState.getMemTotalKB())) {
      logChangeIfNeeded("memory count", attachedHardwareState.getMemTotalKB(), detachedHardwareState.getMemTotalKB());
      attachedHardwareState.setMemTotalKB(detachedHardwareState.getMemTotalKB());
    }
    if (!Objects.equals(attachedHardwareState.getMemUtilizationMedianKB(), detachedHardwareState.getMemUtilizationMedianKB())) {
      logChangeIfNeeded("memory utilization median", attachedHardwareState.getMemUtilizationMedianKB(), detachedHardwareState.getMemUtilizationMedianKB());
      attachedHardwareState.setMemUtilizationMedianKB(detachedHardwareState.getMemUtilizationMedianKB());
    }
    if (!Objects.equals(attachedHardwareState.getDiskSpaceKB(), detachedHardwareState.getDiskSpaceKB())) {
      logChangeIfNeeded("disk space", attachedHardwareState.getDiskSpaceKB(), detachedHardwareState.getDiskSpaceKB());
      attachedHardwareState.setDiskSpaceKB(detachedHardwareState.getDiskSpaceKB());
    }
    if (!Objects.equals(attachedHardwareState.getDiskUtilizationKB(), detachedHardwareState.getDiskUtilizationKB())) {
      logChangeIfNeeded("disk utilization", attachedHardwareState.getDiskUtilizationKB(), detachedHardwareState.getDiskUtilizationKB());
      attachedHardwareState.setDiskUtilizationKB(detachedHardwareState.getDiskUtilizationKB());
    }
    // The stored partition list is merged in place from the detached one, and the boolean result
    // alone decides whether a change is logged.
    if (setPartitionsIfDifferent(attachedHardwareState.getPartitions(), detachedHardwareState.getPartitions())) {
      logChangeIfNeeded("partitions", attachedHardwareState.getPartitions(), detachedHardwareState.getPartitions());
    }
    if (!Objects.equals(attachedHardwareState.getReportedTime(), detachedHardwareState.getReportedTime())) {
      logChangeIfNeeded("report time", attachedHardwareState.getReportedTime(), detachedHardwareState.getReportedTime());
      attachedHardwareState.setReportedTime(detachedHardwareState.getReportedTime());
    }
    // The old start time is captured before it is overwritten because the reboot decision below
    // needs it.
    Long machineStartTime = attachedHardwareState.getMachineStartTime();
    if (!Objects.equals(machineStartTime, detachedHardwareState.getMachineStartTime())) {
      logChangeIfNeeded("machine start time", machineStartTime, detachedHardwareState.getMachineStartTime());
      attachedHardwareState.setMachineStartTime(detachedHardwareState.getMachineStartTime());
      // A change counts as a reboot only when a previous start time was known, so the first report
      // (null to a value) publishes no EndpointRebootEvent.
      if (machineStartTime != null) {
        eventPublisher.publishEvent(new EndpointRebootEvent(this).setObject(attached).setType(EventType.DELETE));
      }
    }
    // Needed when the stored state was null, so the newly created HardwareState gets attached to
    // the server.
    attached.setHardwareState(attachedHardwareState);
  }

  private boolean setPartitionsIfDifferent(List<Partition> attached, List<Partition> detached) {
    // The detached list is passed first and the stored list second, with the name comparator as
    // match key and partitionUpdater to copy values onto matched stored partitions.
    return collectionUtil.mergeLists(detached, attached, partitionNameComparator, partitionUpdater);
  }

  private void logFallback(String serverDescription, MachineId machineId, String previousCoreServerUrl, String newCoreServerUrl, List<String> coreServerAddresses) {
    // Logs a move only when core server addresses were reported, the new URL is not blank, and it
    // differs from the stored one. A blank previous URL is shown as "None" in the details.
    if (!coreServerAddresses.isEmpty() && StringUtils.isNotBlank(newCoreServerUrl) && !newCoreServerUrl.equals(previousCoreServerUrl)) {
      String detailedLog = Messages.message("service_vm_moved_details",
                                            StringUtils.isBlank(previousCoreServerUrl) ? "None" : previousCoreServerUrl,
                                            newCoreServerUrl);
      logService.log(LogLevel.INFO, serverDescription, machineId,
                     Messages.message("service_vm_moved_to_another_server"),
                     detailedLog,
                     null);
    }
  }
  private void updateConnectorProperties(EndpointServer attached, EndpointServer detached) {

    // Each connector field is copied unconditionally, nulls included; logChangeIfNeeded only adds
    // a debug line when the value differs.
    logChangeIfNeeded("Connector version", attached.getVlinkVersion(), detached.getVlinkVersion());
    attached.setVlinkVersion(detached.getVlinkVersion());

    logChangeIfNeeded("Connector loader version", attached.getVlinkLoaderVersion(), detached.getVlinkLoaderVersion());
    attached.setVlinkLoaderVersion(detached.getVlinkLoaderVersion());

    logChangeIfNeeded("Connector installation status", attached.getVlinkStatus(), detached.getVlinkStatus());
    attached.setVlinkStatus(detached.getVlinkStatus());

    logChangeIfNeeded("Connector runtime state", attached.getVlinkState(), detached.getVlinkState());
    attached.setVlinkState(detached.getVlinkState());

    logChangeIfNeeded("Connector GUID", attached.getConnectorGuid(), detached.getConnectorGuid());
    attached.setConnectorGuid(detached.getConnectorGuid());

    // The token is overwritten like the other fields but without a change log line.
    attached.setConnectorToken(detached.getConnectorToken());

    logChangeIfNeeded("Connector core server URL", attached.getCoreServerUrl(), detached.getCoreServerUrl());
    attached.setCoreServerUrl(detached.getCoreServerUrl());

    logChangeIfNeeded("Connector channel folder path", attached.getChannelDir(), detached.getChannelDir());
    attached.setChannelDir(detached.getChannelDir());

    // Flags are compared and copied through their list form, so a change in element order also
    // counts as a change.
    logChangeIfNeeded("Connector flags", attached.getVlinkFlagsAsList(), detached.getVlinkFlagsAsList());
    attached.setVlinkFlagsFromList(detached.getVlinkFlagsAsList());
  }

  /**
   * Objects.equals treats two nulls as equal and a null against a value as a change, so clearing a
   * field is logged too.
   */
  private static <T> void logChangeIfNeeded(String propertyName, T oldValue, T newValue) {
    if (!Objects.equals(oldValue, newValue) && log.isDebugEnabled()) {
      log.debug("{} changed from {} to {}", propertyName, oldValue, newValue);
    }
  }

  private void updateSimpleProperties(EndpointServer attached, EndpointServer detached) {
    // Null or UNKNOWN values in the snapshot leave the stored values untouched, so a partial
    // report cannot erase known host, DNS or OS data.
    if (detached.getHostName() != null) attached.setHostName(detached.getHostName());
    if (detached.getDnsName() != null) attached.setDnsName(detached.getDnsName());
    if (detached.getGuestOSFullName() != null) attached.setGuestOSFullName(detached.getGuestOSFullName());
    if (!OsFamily.UNKNOWN.equals(detached.getOsFamily())) attached.setOsFamily(detached.getOsFamily());
    if (!OsArchitecture.UNKNOWN.equals(detached.getOsArchitecture())) attached.setOsArchitecture(detached.getOsArchitecture());
    if (!OsName.UNKNOWN.equals(detached.getOsName())) attached.setOsName(detached.getOsName());
    if (detached.getGuestOS() != null) attached.setGuestOS(detached.getGuestOS());
    // An empty IP list keeps the stored addresses. A non-empty one replaces them and refreshes the
    // overview timestamp.
    if (!detached.getIps().isEmpty()) {
      attached.setIps(detached.getIps());
      attached.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
    }
    // Unlike the guarded fields, protocol and the last-status fields below are always copied, so a
    // null in the snapshot clears them.
    attached.setProtocolInUse(detached.getProtocolInUse());
    if (detached.getStatus() != null) attached.setStatus(detached.getStatus());
    if (detached.getMacAddress() != null) attached.setMacAddress(detached.getMacAddress());
    attached.setLastStatusCollected(detached.getLastStatusCollected());
    attached.setLastStatusNum(detached.getLastStatusNum());
    attached.setLastStatusNumCollected(detached.getLastStatusNumCollected());
  }

  private void updateCloudInstanceMetaData(EndpointServer attached, EndpointServer detached) {
    // Only non-empty cloud values overwrite stored ones; a null or empty region or instance id
    // keeps what is stored.
    if (!Strings.isNullOrEmpty(detached.getAwsRegion()) && !Objects.equals(attached.getAwsRegion(), detached.getAwsRegion())) {
      attached.setAwsRegion(detached.getAwsRegion());
    }
    if (!Strings.isNullOrEmpty(detached.getInstanceUuid()) && !Objects.equals(attached.getInstanceUuid(), detached.getInstanceUuid())) {
      attached.setInstanceUuid(detached.getInstanceUuid());
    }
  }

  private void updateEndpointVagentsFromDetached(EndpointServer attached, Set<EndpointVagent> detachedVagents) {
    // Additions and updates run first, then removal drops stored vAgents not present in the
    // snapshot.
    handleAddedOrModified(attached, detachedVagents);
    handleRemoved(attached, detachedVagents);
  }

  private void updateEndpointNativeAgentsFromDetached(EndpointServer attached, EndpointServer detached) {
    // The discovery file version is copied whenever it differs, including a change to null.
    if (!Objects.equals(attached.getDiscoveryFileVersion(), detached.getDiscoveryFileVersion()))
      attached.setDiscoveryFileVersion(detached.getDiscoveryFileVersion());

    Set<EndpointNativeAgent> detachedVagents = detached.getNativeAgentInstallations();

    // Same add/update-then-remove sequence as for vAgents, applied to the native agent set.
    handleAddedOrModifiedNativeAgents(attached, detachedVagents);
    handleRemovedNativeAgents(attached, detachedVagents);
  }

  private void handleAddedOrModifiedNativeAgents(EndpointServer attached, Set<EndpointNativeAgent> detachedAgents) {
    // A null snapshot set skips additions, but handleRemovedNativeAgents then treats it as empty
    // and removes every stored native agent.
    if (detachedAgents == null) return;
    Set<EndpointNativeAgent> attachedAgents = attached.getNativeAgentInstallations();
    for (EndpointNativeAgent detachedAgent : detachedAgents) {
      // contains relies on equals between a detached and a stored agent; getOriginElement then
      // fetches the stored instance so changes land on the managed entity.
      if (attachedAgents.contains(detachedAgent)) {
        EndpointNativeAgent attachedAgent = getOriginElement(attachedAgents, detachedAgent);
        nativeAgentRuntimeUpdater.updateRuntimePropertiesFrom(attachedAgent, detachedAgent);
      } else {
        if (log.isInfoEnabled())
          log.info("EndpointNativeAgent added, adding to DB: {}", detachedAgent.getAgent().getName());
        // A fresh entity is filled from the detached agent and linked to the server, not the
        // detached object itself, and the native tool is registered if it is not known yet.
        EndpointNativeAgent newEndpointNativeAgent = new EndpointNativeAgent();
        nativeAgentRuntimeUpdater.updateRuntimePropertiesFrom(newEndpointNativeAgent, detachedAgent);
        newEndpointNativeAgent.setEndpointServer(attached);
        attachedAgents.add(newEndpointNativeAgent);
        toolService.addNativeToolIfNotExists(newEndpointNativeAgent.getAgent().getName(), attached.getObjectDescription(), attached.getMachineId());
      }
    }
    // force persist
    entityManager.flush();
  }

  private void handleRemovedNativeAgents(EndpointServer attached, Set<EndpointNativeAgent> detachedAgents) {
    // With a null snapshot every native agent is removed; otherwise only those not contained in
    // the snapshot, judged by equals.
    attached.getNativeAgentInstallations().removeIf(existingAgent -> detachedAgents == null || !detachedAgents.contains(existingAgent));
  }

  /**
   * Removes stored vAgents that are missing from the snapshot, but keeps agentless ones. A null
   * snapshot removes every non-agentless vAgent.
   */
  private void handleRemoved(EndpointServer attached, Set<EndpointVagent> detachedVagents) {
    Set<EndpointVagent> agentInstallations = attached.getAgentInstallations();
    // Collected first and removed afterwards so the set is not modified while it is being
    // iterated.
    List<EndpointVagent> toRemove = new LinkedList<>();
    for (Iterator<EndpointVagent> iterator = agentInstallations.iterator(); iterator.hasNext(); ) {
      EndpointVagent existingVagent = iterator.next();
      if (detachedVagents != null && detachedVagents.contains(existingVagent)) continue;
      // Agentless installations are never removed here, whatever the snapshot says.
      if (!isNotAgentless(existingVagent)) continue;
      log.info("vAgent removed, removing from DB: {}", existingVagent.getAgent().getName());
      toRemove.add(existingVagent);
    }
    if (!toRemove.isEmpty()) {
      agentInstallations.removeAll(toRemove);
    }
  }

  private boolean isNotAgentless(EndpointVagent existingVagent) {
    // A vAgent with no package counts as not agentless and can therefore be removed.
    return existingVagent.getAgentPackage() == null || existingVagent.getAgentPackage().getType() != AgentPackage.Type.AGENT_LESS;
  }

  private void handleAddedOrModified(EndpointServer attached, Set<EndpointVagent> detachedVagents) {
    if (detachedVagents == null) return;
    Set<EndpointVagent> attachedVagents = attached.getAgentInstallations();
    for (EndpointVagent detachedVagent : detachedVagents) {
      if (attachedVagents.contains(detachedVagent)) {
        EndpointVagent attachedVagent = getOriginElement(attachedVagents, detachedVagent);
        // Warns on the transition of a known vAgent to package status: the snapshot says
        // as-package while the stored status is known and not as-package. The log is written as
        // the system user.
        if (detachedVagent.getStatus().isAsPackage() && (attachedVagent != null && attachedVagent.getStatus() != null && !attachedVagent.getStatus().isAsPackage())) {
          logService.log(
                  LogLevel.WARN,
                  attached.getObjectDescription(),
                  attached.getMachineId(),
                  Messages.message("identified_as_package_agent", String.format("%s %s", detachedVagent.getAgent().getName(), detachedVagent.getAgent().getVersion())),
                  null,
                  systemUserService.readSystemUser());
        }
        vagentUpdater.updateRuntimePropertiesFrom(attachedVagent, detachedVagent);
      } else {
        // An unknown as-package vAgent is added only when no task item for this server and agent
        // is UNKNOWN, QUEUED or PENDING_APPROVAL; otherwise it is skipped for this update and no
        // warning is logged.
        if (detachedVagent.getStatus().isAsPackage()) {
          if (agentTaskItemService.findByVmAndAgentAndStatus(attached, detachedVagent.getAgent(), Arrays.asList(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.PENDING_APPROVAL)).size() == 0) {
            addNewVagent(attached, attachedVagents, detachedVagent);
            logService.log(
                    LogLevel.WARN,
                    attached.getObjectDescription(),
                    attached.getMachineId(),
                    Messages.message("identified_as_package_agent", String.format("%s %s", detachedVagent.getAgent().getName(), detachedVagent.getAgent().getVersion())),
                    null,
                    systemUserService.readSystemUser());
          }
        } else {
          // Any other unknown vAgent is always added.
          addNewVagent(attached, attachedVagents, detachedVagent);
        }
      }
    }
    // force persist
    entityManager.flush();
  }

  private void addNewVagent(EndpointServer attached, Set<EndpointVagent> attachedVagents, EndpointVagent detachedVagent) {
    if (log.isInfoEnabled()) log.info("vAgent added, adding to DB: {}", detachedVagent.getAgent().getName());
    // A new entity receives the runtime properties through the updater and is linked to the
    // server, so the detached instance never enters the persistent set.
    EndpointVagent newEndpointVagent = new EndpointVagent();
    vagentUpdater.updateRuntimePropertiesFrom(newEndpointVagent, detachedVagent);
    newEndpointVagent.setEndpointServer(attached);
    attachedVagents.add(newEndpointVagent);
  }

  /**
   * Linear scan using equals that returns the stored instance equal to the given one, or null if
   * none matches; callers check contains first.
   */
  private <T> T getOriginElement(Collection<T> collection, T element) {
    for (T candidate : collection) {
      if (candidate.equals(element)) {
        return candidate;
      }
    }
    return null;
  }

  @Override
  public Pair<Long, Date> getLastStatusNumProperties(final String coreId) {
    // The pair holds the last status number and its date for the core id, read straight from
    // EndpointServerService.
    return endpointServerService.getLastStatusNumProperties(coreId);
  }

  @Override
  public void setLastStatusNumProperties(final String coreId, final Long lastStatusNum, final Date lastStatusNumDate) {
    // Writes both values through EndpointServerService in one call, keyed by core id.
    endpointServerService.setLastStatusNumProperties(coreId, lastStatusNum, lastStatusNumDate);
  }
}
