/*
 * Keeps the in-memory server cache, reached through CacheHelper, in step with endpoint server
 * changes and readiness events. Add-or-change calls either refresh a cached BaseVlinkState through
 * the factory or build, wire and cache a new one. Removal drops the entry and closes any long-poll
 * connection for that core id. Readiness script events queue a command on the cached state and may
 * write an audit entry. Readiness property events and clearCaches reset status-tracking fields on
 * one cached state or on all of them, and entries are found by core server id.
 */
package com.branovia.es.server.service;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.cache.ServerCacheMap;
import com.branovia.es.communication.longpoll.LongPollConnectionRepository;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.event.EventLogger;
import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.event.ReadinessStateScriptChangeEvent;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.LogLevel;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.service.EndpointServerUpdaterFromRuntime;
import com.branovia.vmanage.server.events.BaseVlinkStateRemoveEvent;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointServerUpdaterToRuntime implements EndpointServerChangeListener,
  PatchingReadinessChangeListener, BaseVlinkStateChangeListener{

  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Injected as a lazy proxy, so the real bean is resolved on first use; add hands it to each new
   * state.
   */
  @Autowired @Lazy
  private EndpointServerUpdaterFromRuntime endpointServerUpdaterFromRuntime;

  @Autowired
  private BaseVlinkStateFactory vlinkStateFactory;

  @Autowired
  private LogService logService;

  /**
   * MANDATORY propagation means a transaction must already be active, and Spring throws if this is
   * called outside one. The MDC block tags log lines inside it with the server's core id.
   */
  @Override
  @Transactional(propagation = Propagation.MANDATORY)
  public void onEndpointServerAddedOrChanged(final EndpointServer endpointServer) {
    try(MdcHelper mdc = MdcHelper.get()) {
      mdc.setServerId(endpointServer.getCoreServerId());
      final BaseVlinkState serverFromCache = getCache()
        .getServerByCoreServerId(endpointServer.getCoreServerId());
      if (serverFromCache != null) {
        update(serverFromCache, endpointServer);
      } else {
        add(endpointServer);
      }
    }
  }

  private void update(final BaseVlinkState serverFromCache, EndpointServer endpointServer) {
    vlinkStateFactory.updateFrom(serverFromCache, endpointServer);
  }


  /**
   * Order matters: the state is wired with its updater before it is put into the cache, so it is
   * never cached without one, and only after that is the initial status command queued.
   */
  private void add(final EndpointServer endpointServer) {
    final BaseVlinkState serverFromEndpoint = vlinkStateFactory.createFrom(endpointServer);
    attachComponents(serverFromEndpoint);
    getCache().addServer(serverFromEndpoint);
    serverFromEndpoint.addStatusCommand(false, true);
  }

  private void attachComponents(BaseVlinkState serverFromEndpoint) {
    serverFromEndpoint.setEndpointServerUpdater(endpointServerUpdaterFromRuntime);
  }

  @Override
  public void onEndpointServerRemoved(final String coreId)  {
    // The cache entry is dropped first, then any pending long-poll connection for this id is
    // completed with HTTP 204 No Content and removed from the repository.
    getCache().removeServer(coreId);
    LongPollConnectionRepository.getInstance().completeConnectionAndRemoveFromRepository(coreId, javax.servlet.http.HttpServletResponse.SC_NO_CONTENT);
  }

  /**
   * Here and in the disconnected callback below, an id with no cached state is ignored without
   * logging.
   */
  @Override
  public void onMarkingEndpointServerNotAvailable(final String coreId)  {
    try(MdcHelper mdc = MdcHelper.get()) {
      mdc.setServerId(coreId);
      final BaseVlinkState serverFromCache = getCache().getServerByCoreServerId(coreId);
      if (serverFromCache != null) {
        serverFromCache.suspendAllDriversButWebUntilConnectorStartsCommunication();
      }
    }
  }

  @Override
  public void onMarkingEndpointServerDisconnected(final String coreId)  {
    try(MdcHelper mdc = MdcHelper.get()) {
      mdc.setServerId(coreId);
      final BaseVlinkState serverFromCache = getCache().getServerByCoreServerId(coreId);
      if (serverFromCache != null) {
        serverFromCache.markAsDisconnectedWithoutNotifyingDB();
      }
    }
  }

  /**
   * Resets only the single state for coreId, and does nothing when that id is not cached.
   */
  @Override
  public void clearCaches(final String coreId) {
    final BaseVlinkState serverFromCache = getCache().getServerByCoreServerId(coreId);
    if (serverFromCache != null) {
      resetVlinkStateToProcessConnectorStatus(serverFromCache);
    }
  }

  /**
   * Encapsulate the use of CacheHelper class.
   * It is a singleton class so this method constructs the reference on each usage.
   * @return the cache of servers
   */
  private ServerCacheMap getCache() {
    return CacheHelper.getInstance().getServerCacheMap();
  }

  @Override
  @EventListener
  public void readinessStateChangeListener(ReadinessStateScriptChangeEvent readinessChangeEvent) {
    EventLogger.get().info("Event: " + readinessChangeEvent);
    // The event must carry an endpoint server, since its core id is read without a null check,
    // unlike the property listener below.
    EndpointServer endpointServer = readinessChangeEvent.getEndpointServer();
    BaseVlinkState serverState = getCache().getServerByCoreServerId(endpointServer.getCoreServerId());
    if (serverState != null) {
      Long delaySec = readinessChangeEvent.getDelaySec();
      String scriptDigest = readinessChangeEvent.getScriptDigest();
      serverState.queuePatchingReadinessCommand(delaySec,
          readinessChangeEvent.getScriptName(),
          readinessChangeEvent.getScriptBody(),
          scriptDigest,
          readinessChangeEvent.getTimeoutSec());
      // The audit entry is written only when a digest is present. The interval is delaySec divided
      // by 60 with integer division, so 150 seconds is logged as 2 and a null delay as the text
      // null.
      if (StringUtils.isNotBlank(scriptDigest)) {
        logService.logBySystemUser(LogLevel.AUDIT, endpointServer.getObjectDescription(), endpointServer.getMachineId(),
          Messages.message("ep.readiness.script_sent"),
            Messages.message("ep.readiness.interval", ((delaySec == null) ? "null" : String.valueOf(delaySec / 60))));
      }
    } else {
      log.error("Cannot find BaseVlinkState for endpoint server: " + endpointServer);
    }
  }

  @Override
  @EventListener
  public void readinessPropertyChangeListener(ReadinessPropertyChangeEvent propertyChangeEvent) {
    EventLogger.get().info("Event: " + propertyChangeEvent);
    EndpointServer endpointServer = propertyChangeEvent.getObject();
    // A null endpoint server applies the change to every cached state; otherwise only the matching
    // state is reset, if it is cached.
    if (endpointServer != null) {
      BaseVlinkState vlinkState =
        getCache().getServerByCoreServerId(endpointServer.getCoreServerId());
      if (vlinkState != null) {
        resetVlinkStateToProcessConnectorStatus(vlinkState);
      }
    } else {
      Collection<BaseVlinkState> allBaseServers = getCache().getAllBaseServers();
      for (BaseVlinkState vlinkState : allBaseServers) {
        resetVlinkStateToProcessConnectorStatus(vlinkState);
      }
    }
  }

	@Override
	@EventListener
	public void onBaseVlinkStateRemove(BaseVlinkStateRemoveEvent event) {
		// Looks up by core id, then removes by the state object itself through the other
		// removeServer overload.
		BaseVlinkState vlinkState =	getCache().getServerByCoreServerId(event.getCoreServerId());
		if (vlinkState != null) {
			log.info("Removing BaseVlinkState from cache: {}", vlinkState.getVlinkId());
			getCache().removeServer(vlinkState);
		}
	}

  /**
   * Clears the readiness digest, current status and last sequence number. Shared by clearCaches
   * and the property listener.
   */
  private void resetVlinkStateToProcessConnectorStatus(BaseVlinkState vlinkState) {
    vlinkState.setPatchingReadinessDigest(null);
    vlinkState.clearCurrentStatus();
    vlinkState.resetLastSequenceNumber();
  }

}
