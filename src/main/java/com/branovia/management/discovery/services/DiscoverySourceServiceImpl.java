/*
 * Manages the lifecycle of discovery sources: reading and searching them, scheduling monitoring of
 * every persisted source at startup, recording status, error and last-monitored updates, and
 * activating, deactivating or deleting sources. The monitoring itself is handed to
 * MonitoringScheduler, and user-driven actions write audit log entries. A delete runs in a fixed
 * order: cancel active agent tasks, unschedule, drop ARM tags, delete WSUS servers, detach or
 * delete endpoints, then delete the row and publish a DELETE event. An in-memory set of IDs that
 * reached ERROR lets a later OK status restart the source.
 */
package com.branovia.management.discovery.services;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.services.TagService;
import com.branovia.dao.AgentTaskItemDao;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.repositories.DiscoverySourceRepository;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagSource;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.vmanage.server.service.VmService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DiscoverySourceServiceImpl implements DiscoverySourceService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Default Start delay is 30 seconds.
    private static final long DEFAULT_START_DELAY = 30000L;

    // Repositories, DAOs
    @Autowired
    private DiscoverySourceRepository repository;

    @Autowired
    private AgentTaskItemDao agentTaskItemDao;

    // Other services
    @Autowired
    private MonitoringScheduler monitoringScheduler;

    @Autowired
    private VmService endpointService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private LogService logService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private QueryEngineService queryEngineService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private TagService tagService;

    @Autowired
    @Lazy
    private PgComputerService pgComputerService;

    @Autowired
    @Lazy
    private PgWsusServerService pgWsusServerService;

    /**
     * Set through the setter below and used only to announce deletions.
     */
    private ApplicationEventPublisher eventPublisher;

    /**
     * IDs of discovery sources that entered the ERROR state. Once such a source reports "OK" again
     * it is removed from the set and restarted by deactivating and then activating it.
     */
    private final Set<Long> errorStateDiscoverySources = new TreeSet<>();

    @Autowired
    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<DiscoverySource> search(JsonQuery query) {
        // The filter is normalised into Mongo-style form and stored as the query before the engine
        // runs it against DiscoverySource.
        final JsonQuery normalizedQuery = query.setQuery(mongoStyleQueryUtil.normalize(query.getFilter()));
        return queryEngineService.executeQuery(DiscoverySource.class, normalizedQuery);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<DiscoverySource> readAll() {
        return repository.findAll();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public DiscoverySource readById(Long id) {
        // Returns null for an unknown ID, where fetchAndValidate throws instead.
        return repository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public DiscoverySource readByName(String name) {
        return repository.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<DiscoverySource> readByType(DiscoverySourceType type) {
        // Loads every source and filters in memory. A null type argument throws, and sources with
        // a null type never match.
        return repository.findAll()
                .stream()
                .filter(d -> type.equals(d.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Runs once after injection and schedules every persisted source with the 30-second start
     * delay.
     */
    @PostConstruct
    @Transactional(readOnly = true)
    @PermitAll
    public void init() {
        if (logger.isInfoEnabled()) {
            logger.info("Init monitoring of persisted discovery sources");
        }

        // Schedule monitoring of persisted discovery sources.
        for (DiscoverySource discoverySource : repository.findAll()) {
            monitoringScheduler.add(discoverySource, DEFAULT_START_DELAY, true);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("init monitoring is done");
        }
    }

    @Transactional
    @PermitAll
    public void updateStatus(Long id, ConnectionStatus status) {
        // Throws IllegalArgumentException (from Validate.notNull) when the ID is unknown.
        DiscoverySource discoverySource = fetchAndValidate(id);
        // An unchanged status writes nothing and leaves the ERROR tracking alone, so repeated
        // ERROR reports are no-ops.
        if (discoverySource.getConnectionStatus() != status) {
            discoverySource.setConnectionStatus(status);
            // Flushing sends the new status to the database now instead of at commit.
            repository.flush();
            if (logger.isInfoEnabled()) {
                logger.info("Discovery source '{}' - status updated to '{}'", discoverySource.getName(), status);
            }

            // Reached only on a real change, for example ERROR to OK, which may trigger a restart.
            updateErrorStateDiscoverySources(id, status);
        }
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void delete(String name) {
        // A name with no source is silently ignored, with no audit entry.
        Optional.ofNullable(repository.findByName(name))
                .ifPresent(this::delete);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void delete(Long id) {
        repository.findById(id)
                .ifPresent(this::delete);
    }

    /**
     * Shared by both public delete overloads; the order of the steps below matters.
     */
    private void delete(DiscoverySource persisted) {
        // Pending agent task items of this source are cancelled before monitoring stops and the
        // source disappears.
        cancelActiveTasksFor(persisted);
        monitoringScheduler.remove(persisted);

        removeAzureTagIfRequire(persisted);

        // the source's WSUS servers go first, as they refer to the source and to its endpoints
        pgWsusServerService.deleteByDiscoverySource(persisted);
        // Endpoints are detached (their discovery source set to null) or deleted before the source
        // row is removed.
        deleteEndpointsByDiscoverySource(persisted);

        repository.delete(persisted);

        // The event carries the entity that has just been deleted.
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this)
                .setObject(persisted)
                .setType(EventType.DELETE));

        // The same message key is used for every source type.
        logAction("vCenterService_remove", persisted.getName());
    }

    private void removeAzureTagIfRequire(DiscoverySource persisted) {
        DiscoverySourceType type = persisted.getType();
        // Only ARM sources have tags removed. TagSource.valueOf(type.name()) yields TagSource.ARM
        // here, and the predicate keeps only ARM-sourced tags.
        if (type == DiscoverySourceType.ARM) {
            tagService.delete(persisted, TagSource.valueOf(type.name()), t -> t.getSource() == TagSource.ARM);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean isExistsByName(String name) {
        // Counts rows instead of loading an entity only to test that one exists.
        return repository.countByName(name) > 0L;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void deactivate(String name) {
        Optional.ofNullable(repository.findByName(name))
                .ifPresent(this::deactivate);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void deactivate(Long id) {
        repository.findById(id)
                .ifPresent(this::deactivate);
    }

    private void deactivate(DiscoverySource persisted) {
        // A null status counts as not deactivated, because equals is called on the constant. An
        // already deactivated source only logs a warning, with no audit entry.
        if (!ConnectionStatus.DEACTIVATED.equals(persisted.getConnectionStatus())) {
            monitoringScheduler.deactivate(persisted);
            logAction("vCenterService_deactivate", persisted.getName());
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Discovery source '{}' is already deactivated", persisted.getName());
            }
        }
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void activate(String name) {
        Optional.ofNullable(repository.findByName(name))
                .ifPresent(this::activate);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void activate(Long id) {
        repository.findById(id)
                .ifPresent(this::activate);
    }

    private void activate(DiscoverySource persisted) {
        // Unlike deactivate, this calls equals on the stored status, so the source's status must
        // be non-null here.
        if (persisted.getConnectionStatus().equals(ConnectionStatus.DEACTIVATED)) {
            monitoringScheduler.activate(persisted);
            logAction("vCenterService_activate", persisted.getName());
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Discovery source '{}' is already activated", persisted.getName());
            }
        }
    }

    @Transactional
    @PermitAll
    public void updateLastMonitored(Long id, Date lastMonitored) {
        // Unlike the status and error-message updates, an unknown ID is silently ignored. A null
        // date is stored, but it is not logged.
        DiscoverySource discoverySource = repository.findById(id).orElse(null);
        if (discoverySource != null) {
            discoverySource.setLastMonitored(lastMonitored);
            repository.flush();
            if (logger.isDebugEnabled() && lastMonitored != null) {
                logger.debug("Discovery source '{}' - was monitored", discoverySource.getName());
            }
        }
    }

    @Transactional
    @PermitAll
    public void updateErrorMsg(Long id, String errorMsg) {
        DiscoverySource discoverySource = fetchAndValidate(id);
        // Objects.equals accepts null on either side; passing null clears an existing message and
        // writes that change.
        if (!Objects.equals(discoverySource.getErrorMsg(), errorMsg)) {
            discoverySource.setErrorMsg(errorMsg);
            repository.flush();
            if (logger.isInfoEnabled()) {
                logger.info("Discovery source '{}' - error message updated to '{}'", discoverySource.getName(), errorMsg);
            }
        }
    }

    /**
     * Converts a missing source into an IllegalArgumentException naming the ID.
     */
    private DiscoverySource fetchAndValidate(Long id) {
        DiscoverySource discoverySource = repository.findById(id).orElse(null);
        Validate.notNull(discoverySource, "Unknown discovery source ID [" + id + "]");
        return discoverySource;
    }

    private void cancelActiveTasksFor(DiscoverySource discoverySource) {
        // Several active items can belong to the same task, so each task is terminated only once;
        // for example, three items spread over two tasks give two terminate calls.
        String errorDescription = "Terminated due to discovery source removal";
        agentTaskItemDao.getActiveItemsByDiscoverySource(discoverySource)
                .stream()
                .map(agentTaskItem -> agentTaskItem.getTask().getId())
                .distinct()
                .forEach(taskId -> activityService.terminateNonProcessedAgentTaskItems(taskId, errorDescription,
                        AgentTaskItemStatus.CANCELLED));
    }

    /**
     * Endpoints that are OK, powered and connected are kept and turned into standalone machines;
     * every other endpoint is deleted.
     */
    private void deleteEndpointsByDiscoverySource(DiscoverySource vCenter) {
        List<EndpointServer> vms = endpointService.getVms(vCenter);
        for (EndpointServer endpointServer : vms) {
            try {
                if (endpointServer.isOkPoweredAndConnected()) {
                    resetEndpointToStandalone(endpointServer);
                } else {
                    // the endpoint's patch-governance computer goes first, as it refers to the endpoint
                    pgComputerService.deleteByEndpointServer(endpointServer);
                    endpointService.delete(endpointServer);
                }
            } catch (ObjectOptimisticLockingFailureException e) {
                // Ignore endpoints that were modified or deleted concurrently
            }
        }
    }

    /**
     * Changes only the in-memory entity, and no save is called here. It marks the machine as
     * standalone, unlinks it from the source and clears the AWS, Azure, Active Directory, vCenter
     * host and tools attributes.
     */
    private static void resetEndpointToStandalone(EndpointServer endpointServer) {
        endpointServer.setType(MachineType.STANDALONE);
        endpointServer.setDiscoverySource(null);
        endpointServer.setAwsInstanceType(null);
        endpointServer.setAwsWindowsAdminPassword(null);
        endpointServer.setAwsWindowsAdminPasswordLastModified(null);
        endpointServer.setAwsWindowsAdminRawPassword(null);
        endpointServer.setAwsLaunchTime(null);
        endpointServer.setAwsRegion(null);
        endpointServer.setAwsZone(null);
        endpointServer.setAwsPublicDnsName(null);
        endpointServer.setAwsPublicIpAddress(null);
        endpointServer.setAwsVirtualzation(null);

        endpointServer.setAzureLocation(null);
        endpointServer.setAzureResourceGroup(null);

        endpointServer.setActiveDirectoryObjectGuid(null);

        endpointServer.setClusterName(null);
        endpointServer.setDataCenterName(null);
        endpointServer.setEsxHostName(null);
        endpointServer.setInstanceUuid(null);
        endpointServer.setRefValue(null);
        endpointServer.setVmxPath(null);

        endpointServer.setToolsStatus(null);
        endpointServer.setToolsVersion(null);
        endpointServer.setToolsRunningStatus(null);
        endpointServer.setHostVersion(null);
        endpointServer.setHostLabel(null);
    }

    private void logAction(String messageKey, String sourceName) {
        // Writes an AUDIT entry with the localised message and the logged-in user.
        logService.log(LogLevel.AUDIT, Messages.message(messageKey, sourceName), null, authorizationService.readLoggedInUser());
    }

    /**
     * ERROR adds the ID, and OK removes a tracked ID and restarts that source; any other status
     * leaves the set as it is. So ERROR, then DEACTIVATED, then OK still restarts the source. The
     * set lives only in memory and starts empty after each application start.
     */
    private void updateErrorStateDiscoverySources(Long id, ConnectionStatus connectionStatus) {
        if (connectionStatus == ConnectionStatus.ERROR) {
            errorStateDiscoverySources.add(id);
        } else if (connectionStatus == ConnectionStatus.OK && errorStateDiscoverySources.contains(id)) {
            errorStateDiscoverySources.remove(id);

            // Re-start discovery source.
            DiscoverySource discoverySource = readById(id);
            if (logger.isDebugEnabled()) {
                logger.debug("Discovery source '{}' - returned from ERROR state; invoking deactivate/activate ...", discoverySource.getName());
            }
            // The restart goes by name through the public deactivate and activate methods, so it
            // depends on the name still finding the source.
            deactivate(discoverySource.getName());
            activate(discoverySource.getName());
        }
    }
}
