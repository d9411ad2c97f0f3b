/*
 * Reads, searches, updates and deletes endpoint server records, and adds tag, credential and
 * duplicate-merging operations on top. Simple lookups go straight to the repository. Filter-based
 * reads pass through queryEngineHelper.normalizeAndScopeQuery and then the query engine; search
 * then reloads tags for the hits (normalizeData) and normalizes facets. Tag and credential updates
 * reuse that search path to pick their targets, then publish events or write audit entries. Create
 * and update push the changed endpoint to two optional listeners, which may be absent and are
 * null-checked before use. Several setters run without a save call and rely on JPA flushing
 * managed entities when the surrounding transaction commits.
 */
package com.branovia.core.endpoints.services;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.entities.InstanceIdAndRegion;
import com.branovia.core.endpoints.repositories.EndpointServerRepository;
import com.branovia.core.endpoints.utils.QueryEngineHelper;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.EndpointServerTagChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.credentials.services.CredentialsReaderService;
import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.os.OsProperties;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.service.ModelChangeListener;
import com.branovia.utils.HostnameUtil;
import com.branovia.utils.MongoStyleCommonQueries;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Tuple;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointServerServiceImpl implements EndpointServerService {

    /**
     * Chunk size for the tag lookups in normalizeData. For example, 45,000 result ids become three
     * repository calls with 20,000, 20,000 and 5,000 ids.
     */
    private static final int CHUNK_SIZE = 20_000;
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private QueryEngineService queryEngine;
    @Autowired
    private EndpointServerRepository repository;
    @Autowired
    private LogService logService;
    @Autowired
    private TagReaderService tagReaderService;
    @Autowired
    private CredentialsReaderService credentialsReaderService;
    /**
     * Optional bean, so it stays null when no such listener is registered;
     * notifyEndpointAddedOrUpdated checks it before each call.
     */
    @Autowired(required = false)
    @Qualifier("EventGeneratorForClients")
    private ModelChangeListener changeListenerForClients;
    /**
     * Optional like the client listener above and null-checked the same way.
     */
    @Autowired(required = false)
    private EndpointServerChangeListener changeListenerForRuntime;
    /**
     * Optional; clearCredentials and updateCredentials refresh the AWS Windows admin password only
     * when this bean is present.
     */
    @Autowired(required = false)
    private EndpointServerAwsWindowsMaintainer awsWindowsPasswordService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private QueryEngineHelper queryEngineHelper;
    @Autowired
    private EndpointServerComponent endpointServerComponent;
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private MongoStyleCommonQueries mongoStyleCommonQueries;

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;

    /**
     * Fills missing defaults before persisting. A null or empty core server id becomes a random
     * UUID with the suffix "-CS", and a missing initial discovery time becomes the current time.
     * The endpoint is then stored through the component's unchecked create, because this method's
     * own PreAuthorize already guards it.
     */
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public EndpointServer create(EndpointServer endpoint) {
        Validate.notNull(endpoint, "Endpoint is null");
        if (Strings.isNullOrEmpty(endpoint.getCoreServerId())) {
            endpoint.setCoreServerId(UUID.randomUUID() + "-CS");
        }
        if (endpoint.getInitialDiscoveredTime() == null) {
            endpoint.setInitialDiscoveredTime(new Date());
        }
        // Reassigned so that the logging and the listener notification use the instance the
        // component returned, including its generated id, which the client event needs.
        endpoint = endpointServerComponent.createWithoutPermissionCheck(endpoint);
        if (logger.isDebugEnabled()) {
            logger.debug("[S={}>] new {} endpoint added [{}]", endpoint.getCoreServerShortId(), endpoint.getType(),
                    endpoint.getName());
        }
        notifyEndpointAddedOrUpdated(endpoint);
        return endpoint;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readNotSecured(Long id) {
        return repository.findById(id).orElse(null);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readNotSecured(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        return repository.findAllById(ids);
    }

    /**
     * Reloads the endpoint by id and applies the consumer to that fresh copy, so changes made to
     * the passed object itself are not saved. It does nothing when the row is gone or no consumer
     * is given. saveAndFlush writes the change to the database immediately instead of waiting for
     * commit.
     */
    @PermitAll
    @Transactional
    public void readAndUpdate(EndpointServer endpointServer, Consumer<EndpointServer> update) {
        var persisted = readNotSecured(endpointServer.getId());

        if (persisted == null || update == null) {
            return;
        }
        update.accept(persisted);
        repository.saveAndFlush(persisted);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByCoreServerIdNotSecured(String coreServerId) {
        return repository.findByCoreServerId(coreServerId);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readAll() {
        return repository.findAll();
    }

    /**
     * Unlike readNotSecured, a missing row is logged as a warning and raised as
     * EntityNotFoundException with a localized message.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByIdNotSecuredAndVerifyExistence(Long id) {
        EndpointServer result = repository.findById(id).orElse(null);
        if (result == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to retrieve endpoint server with id " + id);
            }
            throw new EntityNotFoundException(Messages.message("service_server_failed_to_retrieve"));
        }
        return result;
    }

    /**
     * Groups the matching endpoints by osFullName through the query helper and keeps only the
     * keys, so each OS name appears once and the counts are dropped.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<String> readOsTypesDistinct(JsonQuery query) {
        Map<String, Long> osTypeMap = queryEngineHelper.countByStringField(query, "osFullName");
        return new ArrayList<>(osTypeMap.keySet());
    }

    /**
     * Same approach as readOsTypesDistinct, grouped on the machineType field and typed as the
     * MachineType enum.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<MachineType> readMachineTypesDistinct(JsonQuery query) {
        Map<MachineType, Long> machineTypeMap = queryEngineHelper.countByField(query, "machineType",
                MachineType.class);
        return new ArrayList<>(machineTypeMap.keySet());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<String> readIpsByCoreServerIdNotSecured(String coreServerId) {
        String delimitedIps = repository.findIpByCoreServerId(coreServerId);
        if (StringUtils.isBlank(delimitedIps)) {
            return Collections.emptyList();
        }
        return Arrays.asList(StringUtils.split(delimitedIps, ","));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public OsProperties readOsPropertiesByCoreServerIdNotSecured(String coreServerId) {
        return repository.findOsPropertiesByCoreServerId(coreServerId);
    }

    /**
     * Existence is checked through isExist, which passes an id filter through readNumberOfResults
     * and so through normalizeAndScopeQuery. A row that the scoping filters out is therefore
     * reported the same way as a missing one. After the check, one page of the endpoint's tags is
     * read directly from the repository.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<Tag> readTags(long id, int page, int size) {
        if (!isExist(id)) {
            throw new EntityNotFoundException(Messages.message("service_server_not_exists_or_no_permissions"));
        }
        Page<Tag> result = repository.findTagsById(id, PageRequest.of(page, size));
        return new SearchResult<>(result.getContent(), result.getTotalElements());
    }

    /**
     * The repository matches each IP as a substring, which can return extra rows. hasIpFrom then
     * keeps only the endpoints whose getIps() contains one of the given values. A null or empty
     * array skips the queries and yields an empty list.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByIpsNotSecured(String... ips) {
        List<EndpointServer> result = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(ips)) {
            for (String ip : ips) {
                result.addAll(repository.findByIpContaining(ip));
            }
        }
        return result.stream().filter(ep -> hasIpFrom(ep, ips)).collect(Collectors.toList());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByMacNotSecured(String mac) {
        return repository.findByMacAddress(mac);
    }

    /**
     * Stops at the first given IP that the endpoint's IPs contain.
     */
    private boolean hasIpFrom(EndpointServer ep, String[] ips) {
        for (String ip : ips) {
            if (ep.getIps().contains(ip)) {
                return true;
            }
        }
        return false;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readAllInProgressNotSecured() {
        return repository.findAllInProgress();
    }

    /**
     * Host names are compared in lower case, so the argument is lower-cased before the lookup;
     * null gives an empty list.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByHostName(String hostName) {
        if (hostName == null) {
            return Collections.emptyList();
        }
        return repository.findByHostName(hostName.toLowerCase());
    }

    /**
     * The lower-cased hostname prefix plus '%' forms a starts-with LIKE pattern for the coarse
     * query. findMatchByList then filters the candidates with HostnameUtil.matchHostName.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> findMatchByName(String name) {
        return findMatchByList(name, namePrefix -> repository.findByNameLike(namePrefix.toLowerCase() + '%'));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> findMatchByHostname(String hostName) {
        // Same flow as findMatchByName, but the prefix query runs on the hostname column.
        return findMatchByList(hostName, namePrefix -> findByHostnameLike(namePrefix.toLowerCase() + '%'));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> findMatchByDnsName(String dnsName) {
        // Same flow, with the prefix query on the DNS name column.
        return findMatchByList(dnsName, namePrefix -> findByDnsNameLike(namePrefix.toLowerCase() + '%'));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByDiscoverySource(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        return repository.findByDiscoverySource(discoverySource);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByCredentialsId(Long credentialsId) {
        return repository.findByCredentialsId(credentialsId);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByInstanceUuid(String instanceUuid) {
        // Validate.notEmpty throws IllegalArgumentException for null or empty input instead of
        // running the query.
        Validate.notEmpty(instanceUuid, "Endpoint instance UUID is null or empty");
        return repository.findByInstanceUuid(instanceUuid);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByInstanceAwsRegionAndInstanceId(String awsRegion, String instanceId) {
        // Both the region and the instance id must be non-empty before the combined lookup runs.
        Validate.notEmpty(awsRegion, "Endpoint AWS region is null or empty");
        Validate.notEmpty(instanceId, "Endpoint instance UUID is null or empty");
        return repository.findByAwsRegionAndInstanceUuid(awsRegion, instanceId);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByConnectorGuid(String vlinkGuid) {
        return repository.findByConnectorGuid(vlinkGuid);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByHostNameAndIp(String hostName, String ip) {
        // Both values are required; the IP is matched with a containing query, while the hostname
        // is passed as given.
        Validate.notEmpty(hostName, "Hostname is null or empty");
        Validate.notEmpty(ip, "IP is null or empty");
        return repository.findByHostNameAndIpContaining(hostName, ip);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<String> readDuplicatedHostNames() {
        return repository.findDuplicatedHostNames();
    }

    /**
     * Counts the endpoints matching the filter after normalization and scoping. When
     * normalizeAndScopeQuery returns null, no query runs and the count is 0.
     */
    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public long readNumberOfResults(Filter filter) {
        long result = 0;
        JsonQuery normalizedQuery = queryEngineHelper.normalizeAndScopeQuery(new JsonQuery(filter));
        if (normalizedQuery != null) {
            result = queryEngine.countEntries(EndpointServer.class, normalizedQuery).getSingleResult();
        }
        return result;
    }

    /**
     * Delegates with the cutoff date; the repository query decides which endpoints count as having
     * lost status.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<String> readCoreServerIdsWhichLostStatus(Date lastStatusCollected) {
        return repository.findEndpointsWhichLostStatus(lastStatusCollected);
    }

    /**
     * Projects only the "id" column and reads the first tuple element of each row as a Long, so no
     * full entities are loaded.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readIds(JsonQuery query) {
        List<Tuple> tupleList = queryEngineHelper.readProjectionsInternal(query, "id");

        List<Long> result = new ArrayList<>(tupleList.size());
        for (Tuple tuple : tupleList) {
            result.add(tuple.get(0, Long.class));
        }
        return result;
    }

    /**
     * Passes the discovery source and the literal OS value "win" to the repository query.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<InstanceIdAndRegion> getRecentAwsWindowsInstancesWithoutAdminPassword(DiscoverySource discoverySource) {
        return repository.findByDiscoverySourceAndOsAndLaunchTimeRange(discoverySource, "win");
    }

    /**
     * Requires a persisted id and throws IllegalStateException when the row has disappeared. The
     * incoming state is compared with the stored row on power state, status, IPs, guest OS full
     * name and name, in that order. The first difference stamps toolsOverviewLastUpdated with the
     * current milliseconds; the else-if chain skips the remaining checks once one differs. For
     * example, if only the name changed, the first four checks match and the fifth sets the stamp.
     * If nothing in that list changed, the old stamp is kept.
     */
    @PermitAll
    @Transactional
    public EndpointServer update(EndpointServer endpoint) {
        Validate.notNull(endpoint, "Endpoint instance is null");
        Validate.notNull(endpoint.getId(), "Endpoint instance ID is null");

        boolean changeRelevantToToolsOverview = false;
        EndpointServer persisted = repository.findById(endpoint.getId()).orElse(null);
        if (persisted == null) {
            throw new IllegalStateException("Endpoint server was deleted during operation: " + endpoint);
        }
        if (!Objects.equals(persisted.getPowerState(), endpoint.getPowerState())) {
            changeRelevantToToolsOverview = true;
        } else if (!Objects.equals(persisted.getStatus(), endpoint.getStatus())) {
            changeRelevantToToolsOverview = true;
        } else if (!Objects.equals(persisted.getIps(), endpoint.getIps())) {
            changeRelevantToToolsOverview = true;
        } else if (!Objects.equals(persisted.getGuestOSFullName(), endpoint.getGuestOSFullName())) {
            changeRelevantToToolsOverview = true;
        } else if (!Objects.equals(persisted.getName(), endpoint.getName())) {
            changeRelevantToToolsOverview = true;
        }
        if (changeRelevantToToolsOverview) {
            endpoint.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
        }

        // Listeners receive the incoming object before it is saved, and the client event uses the
        // ADDED refresh type here too.
        notifyEndpointAddedOrUpdated(endpoint);

        return repository.save(endpoint);
    }

    // -- Core Server methods -- //

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void updateIpsByCoreServerIdNotSecured(String coreServerId, List<String> ips) {
        // Unlike update, this always stamps toolsOverviewLastUpdated. No save call follows; the
        // entity was loaded inside this transaction, so JPA writes the new IPs and stamp at
        // commit. A missing core server id raises IllegalArgumentException.
        EndpointServer endpointServerToUpdate = readByCoreServerIdNotSecured(coreServerId);

        if (endpointServerToUpdate == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to retrieve endpoint server with core server id " + coreServerId);
            }
            throw new IllegalArgumentException(Messages.message("service_server_failed_to_retrieve"));
        }

        endpointServerToUpdate.setIps(ips);
        endpointServerToUpdate.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
    }

    @PermitAll
    @Transactional
    public void updateLastStatusCollectedByCoreServerId(String coreServerId) {
        // An unknown core server id is ignored silently. For a known one, the new date is written
        // by JPA at commit without an explicit save.
        EndpointServer endpointServer = repository.findByCoreServerId(coreServerId);
        if (endpointServer != null) {
            endpointServer.setLastStatusCollected(timeService.readCurrentDate());

            logger.trace("Last status collected date was updated for server '{}'", coreServerId);
        }
    }

    // -- Utilities methods -- //

    @PermitAll
    @Transactional
    public void delete(EndpointServer endpointServer) {
        // Only a null argument is rejected; the repository deletes the given entity.
        Validate.notNull(endpointServer, "Endpoint server is null");
        repository.delete(endpointServer);
    }

    @PermitAll
    @Transactional
    public void deleteByIds(Set<Long> ids) {
        // An empty or null set is rejected. deleteAllByIdInBatch removes the rows in one bulk
        // statement instead of loading and deleting each entity.
        Validate.notEmpty(ids, "Endpoint server ids collection is empty or null");
        repository.deleteAllByIdInBatch(ids);
    }

    /**
     * Runs the normalized query through searchInternal. Only a result that differs from
     * SearchResult.empty() gets its tags reloaded and its facets normalized, so the empty case
     * does no further work.
     */
    @Override
    @Measure(logLevel = Measure.LogLevel.INFO)
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> search(JsonQuery query) {
        SearchResult<EndpointServer> result = searchInternal(query);

        if (!result.equals(SearchResult.empty())) {
            normalizeData(result.getResults());
            queryEngineHelper.normalizeFacets(query, result);
        }

        return result;
    }

    @Override
    @Measure(logLevel = Measure.LogLevel.INFO)
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> search(Long... ids) {
        // A null or empty id array returns the empty result without building or running a query.
        SearchResult<EndpointServer> result = SearchResult.empty();
        if (!ArrayUtils.isEmpty(ids)) {
            JsonQuery jsonQuery = queryEngineHelper.createQueryByIds(ids);
            result = search(jsonQuery);
        }
        return result;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> searchByValue(String value, int limit, String... fields) {
        // The fields array must be non-empty and free of nulls. The value is matched with LIKE
        // against each field, OR-combined, and the limit caps the rows. The query then goes
        // through the full search path, including scoping and tag reload.
        Validate.notEmpty(fields, "Fields array is null or empty");
        Validate.noNullElements(fields, "Fields array contains null values");
        JsonQuery jsonQuery = queryEngineHelper.createQueryByOrOfLike(value, fields);
        jsonQuery.setLimit(limit);
        return search(jsonQuery);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointServer readByActiveDirectoryObjectGuid(String activeDirectoryObjectGuid) {
        // Rejects null or empty GUIDs before the lookup.
        Validate.notEmpty(activeDirectoryObjectGuid, "Endpoint activeDirectoryObjectGuid is null or empty");
        return repository.findByActiveDirectoryObjectGuid(activeDirectoryObjectGuid);
    }

    /**
     * Sends one entity to the runtime listener and, separately, a refresh event carrying only this
     * endpoint's id to the client listener. Either listener is skipped when its bean is absent.
     * The event type is ADDED for both create and update.
     */
    private void notifyEndpointAddedOrUpdated(EndpointServer endpoint) {
        if (changeListenerForRuntime != null) {
            changeListenerForRuntime.onEndpointServerAddedOrChanged(endpoint);
        }
        if (changeListenerForClients != null) {
            changeListenerForClients.onModelChange(
                    new EndpointServerRefreshDetailsEvent(RefreshEventDetails.RefreshDetailsEventType.ADDED,
                            new long[] {endpoint.getId()}),
                    0);
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Long countByIdsWithPowerState(List<Long> ids, EndpointServerPowerState powerState) {
        if (CollectionUtils.isEmpty(ids)) {
            return 0L;
        }
        return repository.countByIdsWithPowerState(ids, powerState);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Long countByIdsWithStatus(List<Long> ids, EndpointServerStatus status) {
        if (CollectionUtils.isEmpty(ids)) {
            return 0L;
        }
        return repository.countByIdsWithStatus(ids, status);
    }

    /**
     * The repository match on name, DNS name, hostname or IP is narrowed in memory. Only endpoints
     * whose connector state is CONNECTED and whose status is OK are kept.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readConnectedEndpointByNameOrDnsnameOrHostnameOrIp(String hostname) {
        return repository.findEndpointServerByNameOrDnsnameOrHostnameOrIp(hostname).stream().filter(
                es -> VLinkState.CONNECTED == es.getVlinkState() && EndpointServerStatus.OK == es.getStatus()).collect(
                Collectors.toList());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readDiscoverySourceTypeNotEqual(DiscoverySourceType dsType) {
        // The enum name, not the enum itself, is passed to the repository query.
        Validate.notNull(dsType, "discovery source type cannot be null");
        return repository.findIdByDiscoverySourceTypeNotEqual(dsType.name());
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readIpDuplicates() {
        return repository.findIpDuplicates();
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readMacDuplicates() {
        return repository.findMacDuplicates();
    }

    /**
     * Merges a group of duplicate endpoints. Without grouping, every entry is folded into a single
     * endpoint. With grouping, the first entry after sorting is the anchor, and each later entry
     * whose hostname matches the anchor's is folded into the running merge result. Entries that do
     * not match are collected and handled by a recursive call. For example, with A, B and C where
     * only B matches A, A and B merge and the recursion receives [C], whose size below 2 ends it.
     * Each call removes at least the anchor, so the recursion terminates.
     */
    @Override
    @PermitAll
    @Transactional
    public void resolveDuplicates(List<EndpointServer> endpointServers, boolean groupByHostname) {
        if (endpointServers == null || endpointServers.size() < 2) {
            return;
        }

        // Sorting reorders the caller's list in place and makes the longest hostname the anchor
        // for the matching below.
        if (groupByHostname) {
            // sort in descending order according to hostnames lengths
            endpointServers.sort((e1, e2) -> e2.getHostName().length() - e1.getHostName().length());
        }

        // Stays null when not grouping, so the final recursive call hits the null guard and
        // returns at once.
        List<EndpointServer> notMatchedHostnames = groupByHostname ? new LinkedList<>() : null;

        // The anchor's hostname is captured once and used for every comparison, even after ep is
        // replaced by merge results.
        EndpointServer ep = endpointServers.get(0);
        String hostName = ep.getHostName();
        for (int i = 1; i < endpointServers.size(); i++) {
            EndpointServer ep2 = endpointServers.get(i);
            if (groupByHostname) {
                if (HostnameUtil.matchHostName(hostName, ep2.getHostName())) {
                    // merge decides the direction itself; its result becomes the running endpoint
                    // for later merges.
                    ep = merge(ep2, ep);
                } else {
                    notMatchedHostnames.add(ep2);
                }
            } else {
                ep = merge(ep2, ep);
            }
        }

        // Handles the entries that did not match this anchor as a new group.
        resolveDuplicates(notMatchedHostnames, groupByHostname);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readAwsDuplicates() {
        // Delegates to the repository, which finds endpoints sharing both an AWS region and an
        // instance id.
        return repository.findAwsRegionAndUidDuplicates();
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readHostnameDuplicates() {
        return repository.findHostnameDuplicates();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> findByHostnameLike(String name) {
        return repository.findByHostnameLike(name);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> findByDnsNameLike(String name) {
        return repository.findByDnsNameLike(name);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('ASSIGN_TAGS')")
    public void updateTags(Filter vmFilter, boolean filterByComputerCompliance, Long[] idsTagAdd,
            Long[] idsToRemove) {
        // A null filter or an empty set of tags to change ends the method with a warning and no
        // updates. Targets come either from the compliance-based search or from the regular scoped
        // search. Each endpoint's tag set is changed in place, and events are published per
        // endpoint. One audit entry covering all endpoints is written at the end.
        if (vmFilter == null) {
            logger.warn("Provided filter is null. It is not clear which Endpoints to update. Skipping further execution.");
            return;
        }

        Set<Tag> tagsToAdd = tagReaderService.readByIds(idsTagAdd);
        Set<Tag> tagsToRemove = tagReaderService.readByIds(idsToRemove);
        if (tagsToAdd.isEmpty() && tagsToRemove.isEmpty()) {
            logger.warn("There are no tags either to add or remove. Skipping further execution.");
            return;
        }

        List<EndpointServer> endpoints = filterByComputerCompliance ? searchEndpointsByComputerCompliance(vmFilter) :
                search(new JsonQuery(vmFilter)).getResults();

        for (EndpointServer endpoint : endpoints) {
            // A copy is taken because the set from getTags is modified in place below, and the log
            // line needs the state before the change.
            List<Tag> oldTags = new LinkedList<>(endpoint.getTags());

            Set<Tag> tags = endpoint.getTags();
            // Removal runs before addition, so a tag id given in both lists ends up assigned.
            tags.removeAll(tagsToRemove);
            tags.addAll(tagsToAdd);
            endpoint.setTags(tags);
            if (branoviaProperties.getLogTagsChangesEnabled()) {
                logger.info(EndpointServer.getTagLogString("EndpointServerServiceImpl.updateTags", endpoint, oldTags));
            }
            // The events carry the full requested tag sets, whether or not this endpoint already
            // had or lacked those tags.
            if (!tagsToAdd.isEmpty()) {
                eventPublisher.publishEvent(
                        new EndpointServerTagChangeEvent(this).setTags(tagsToAdd)
                                .setObject(endpoint)
                                .setType(EventType.ADD));
            }
            if (!tagsToRemove.isEmpty()) {
                eventPublisher.publishEvent(
                        new EndpointServerTagChangeEvent(this).setTags(tagsToRemove)
                                .setObject(endpoint)
                                .setType(EventType.DELETE));
            }
        }
        auditTagsUpdate(tagsToAdd, tagsToRemove, endpoints);
    }

    private List<EndpointServer> searchEndpointsByComputerCompliance(Filter filter) {
        mongoStyleCommonQueries.buildSearchComputersQuery(new JsonQuery(filter), false);
        // Scopes a fresh query built from the filter by servers, using the "endpointServer" path.
        // The query runs against ComputerCompliance, and each row is mapped to its computer's
        // endpoint server, with rows lacking one dropped.
        JsonQuery searchComputersQuery = scopeByServersUtil.scopeByServers(new JsonQuery(filter), null,
                "endpointServer");
        SearchResult<ComputerCompliance> res = queryEngine.executeQuery(ComputerCompliance.class,
                searchComputersQuery);
        return res.getResults().stream()
                .map(ComputerCompliance::getComputer)
                .map(PgComputer::getEndpointServer)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @PermitAll
    @Transactional
    public List<EndpointServer> updateCredentialsOnAbsence(Filter serversFilter, Long credentialsId) {
        return updateCredentials(serversFilter, credentialsId, false);
    }

    @PermitAll
    @Transactional
    public List<EndpointServer> updateCredentialsOnAll(Filter serversFilter, Long credentialsId) {
        return updateCredentials(serversFilter, credentialsId, true);
    }

    @PermitAll
    @Transactional
    public List<EndpointServer> clearCredentials(Filter serversFilter) {
        // Requires a filter with a non-empty query. Every server found gets an audit entry, loses
        // its credentials, and has its AWS Windows password refreshed when that service exists.
        // All of them are returned, including servers that had no credentials before. The list's
        // initial capacity comes from the total count narrowed to int.
        Validate.notNull(serversFilter, "Servers filter is null");
        Validate.notEmpty(serversFilter.getQuery(), "Servers filter is null or empty");

        JsonQuery query = new JsonQuery(serversFilter);
        SearchResult<EndpointServer> servers = search(query);
        List<EndpointServer> updatedServers = new ArrayList<>((int) servers.getTotalResults());
        for (EndpointServer endpointServer : servers.getResults()) {
            logService.auditByLoggedInUser(Messages.message("service_vm_clear_account",
                    endpointServer.getObjectDescription()));
            endpointServer.setCredentials(null);
            if (awsWindowsPasswordService != null) {
                awsWindowsPasswordService.refreshDecryptedAwsWindowsAdminPassword(endpointServer);
            }
            updatedServers.add(endpointServer);
        }
        return updatedServers;
    }

    /**
     * True only when the scoped count for this single id is exactly 1.
     */
    private boolean isExist(long id) {
        return readNumberOfResults(
                new Filter(mongoStyleQueryUtil.in("id", new Long[] {id}), new String[] {})) == 1;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Map<Long, Collection<Tag>> readAssignedTags(TagSource tagSource) {
        // Builds a JSON filter by formatting the tag source into {"source":"%s"}. readIds then
        // runs it through normalization and scoping, which gives the permitted server ids. The tag
        // rows for those ids are grouped per server. When no ids pass, an immutable empty map is
        // returned without the tag query. Otherwise the result is the multimap's asMap view.
        Validate.notNull(tagSource, "Tag source is required when trying to read assigned tags");
        String filter = String.format("{\"source\":\"%s\"}", tagSource);
        List<Long> permittedServerIds = readIds(new JsonQuery(new Filter(filter)));

        Map<Long, Collection<Tag>> result = Collections.emptyMap();
        if (!permittedServerIds.isEmpty()) {
            Multimap<Long, Tag> serverToTagsMultimap = toServerIdTagsMultimap(
                    repository.findTagsBySourceAndServerIds(tagSource, permittedServerIds.toArray(new Long[0])));

            result = serverToTagsMultimap.asMap();
        }

        return result;
    }

    /**
     * Chooses the surviving endpoint; a non-null connector version counts as having a connector.
     * If both have one and endpoint1 uses WEB, endpoint1 wins when endpoint2 is not WEB. When both
     * are WEB, the later initial discovery time wins, and endpoint2 wins on a tie. For example,
     * discovery at 2000 ms beats 1000 ms, so endpoint1 is kept. If only endpoint1 has a connector,
     * it wins. In every other case, including neither having one, endpoint2 is kept. The component
     * performs the merge and returns the result.
     */
    private EndpointServer merge(EndpointServer endpoint1, EndpointServer endpoint2) {
        EndpointServer mergeFrom = endpoint1;
        EndpointServer mergeTo = endpoint2;
        boolean ep1hasConnector = endpoint1.getVlinkVersion() != null;
        boolean ep2hasConnector = endpoint2.getVlinkVersion() != null;
        if (ep1hasConnector && ep2hasConnector) {
            if ("WEB".equals(endpoint1.getProtocolInUse())) {
                if (!"WEB".equals(endpoint2.getProtocolInUse())) {
                    mergeTo = endpoint1;
                    mergeFrom = endpoint2;
                } else if (endpoint1.getInitialDiscoveredTime().getTime() > endpoint2.getInitialDiscoveredTime()
                        .getTime()) {
                    mergeTo = endpoint1;
                    mergeFrom = endpoint2;
                } else {
                    mergeTo = endpoint2;
                    mergeFrom = endpoint1;
                }
                logger.info("Merging from endpoint {} to a WEB connected endpoint: {}", mergeFrom, mergeTo);
            }
        } else {
            if (ep1hasConnector) {
                mergeTo = endpoint1;
                mergeFrom = endpoint2;
                logger.info("Merging from endpoint {} to an endpoint with connector: {}", mergeFrom, mergeTo);
            } else {
                logger.info("Merging from endpoint {} to an endpoint: {}", mergeFrom, mergeTo);
            }
        }
        return endpointServerComponent.merge(mergeFrom, mergeTo);
    }

    // ---------------------------------------- //
    // * Internal routines * //
    // --------------------- //

    private List<EndpointServer> updateCredentials(Filter serversFilter, Long credentialsId, boolean supplyForAll) {
        // The filter query and credentials id are required, and unknown credentials are audited
        // before an IllegalArgumentException is thrown. For each matched server, skipped unless
        // supplyForAll is set or the server needs credentials, the account type must be supported
        // by the server. Otherwise an IllegalArgumentException leaves the loop. The @Transactional
        // callers then roll back by Spring's default handling of unchecked exceptions. The
        // association is audited even when the server already had these credentials, but only
        // servers that actually change are returned.
        Validate.notNull(serversFilter, "Servers filter is null");
        Validate.notEmpty(serversFilter.getQuery(), "Servers filter is null or empty");
        Validate.notNull(credentialsId, "Credentials ID is null");
        Credentials credentials = credentialsReaderService.readById(credentialsId);
        if (credentials == null) {
            logService.auditByLoggedInUser(Messages.message("credentialsService_assignNonExistingAccount"));
            throw new IllegalArgumentException(Messages.message("credentialsService_accountDoesNotExist"));
        }

        List<EndpointServer> updatedServers = new ArrayList<>();

        JsonQuery query = new JsonQuery(serversFilter);
        SearchResult<EndpointServer> servers = search(query);

        for (EndpointServer endpointServer : servers.getResults()) {
            if (!supplyForAll && !isServerRequiresCredentials(endpointServer)) {
                continue;
            }
            if (!isCredentialsTypeMatchServerOs(credentials, endpointServer)) {
                throw new IllegalArgumentException(Messages.message("service_not_matching_account_type"));
            }

            logService.auditByLoggedInUser(Messages.message("service_vm_associated_with_account",
                    endpointServer.getObjectDescription(), credentials.getAccountName()));
            if (!credentials.equals(endpointServer.getCredentials())) {
                endpointServer.setCredentials(credentials);
                if (awsWindowsPasswordService != null) {
                    awsWindowsPasswordService.refreshDecryptedAwsWindowsAdminPassword(endpointServer);
                }
                updatedServers.add(endpointServer);
            }
        }

        return updatedServers;
    }

    /**
     * A server needs credentials only when it has none and its protocol in use is not WEB.
     */
    private boolean isServerRequiresCredentials(EndpointServer endpointServer) {
        return endpointServer.getCredentials() == null &&
                !"WEB".equals(endpointServer.getProtocolInUse());
    }

    /**
     * Matches when the credentials' account type is one of the server's supported push account
     * types; an empty array never matches.
     */
    private boolean isCredentialsTypeMatchServerOs(final Credentials credentials, final EndpointServer endpointServer) {
        return ArrayUtils.contains(endpointServer.getSupportedPushAccountTypes(), credentials.getAccountType());
    }

    /**
     * Produces one audit record with a summary count and a details text. For example, machines a
     * and b with tag X added give "Machines: [a, b]\nAdded: [X] \n". The Removed part appears only
     * when tags were removed.
     */
    private void auditTagsUpdate(Set<Tag> tagsAdded, Set<Tag> tagsRemoved, List<EndpointServer> endpoints) {
        List<String> addedTagsNames = tagsAdded.stream().map(Tag::getName).collect(Collectors.toList());
        List<String> removedTagsNames = tagsRemoved.stream().map(Tag::getName).collect(Collectors.toList());
        String details = "Machines: " + endpoints.stream().map(EndpointServer::getName).collect(Collectors.toList())
                + "\n";
        if (!addedTagsNames.isEmpty()) {
            details += "Added: " + addedTagsNames + " \n";
        }
        if (!removedTagsNames.isEmpty()) {
            details += "Removed: " + removedTagsNames;
        }

        logService.auditByLoggedInUser("User tagged " + endpoints.size() + " machines", details);
    }

    /**
     * JsonQuery.none() is compared by reference, as a sentinel for "no query". That sentinel, or a
     * null result from normalizeAndScopeQuery, yields the empty result without querying.
     */
    private SearchResult<EndpointServer> searchInternal(JsonQuery query) {
        SearchResult<EndpointServer> result = SearchResult.empty();
        if (query != JsonQuery.none()) {
            JsonQuery normalizedQuery = queryEngineHelper.normalizeAndScopeQuery(query);
            if (normalizedQuery != null) {
                result = queryEngine.executeQuery(EndpointServer.class, normalizedQuery);
            }
        }
        return result;
    }

    /**
     * Replaces the tag set of each result with the tags read from the repository, keeping the same
     * set instance. addAll followed by retainAll leaves exactly the fetched tags. For example, old
     * {A,B} with fetched {B,C} becomes {A,B,C}, then {B,C}. Servers with no tags on either side
     * are skipped.
     */
    private void normalizeData(List<EndpointServer> resultList) {
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }

        // populate tags
        List<Long> serverIds = resultList.stream().map(EndpointServer::getId).collect(Collectors.toList());
        List<Object[]> tagsByServerIds = new LinkedList<>();
        // read the tags in chunks of ids to handle situations when the list of ids is too big
        final int[] counter = new int[1];
        // The one-element array gives the lambda a mutable counter. On this sequential stream,
        // positions 0 to 19,999 get key 0, the next 20,000 get key 1, and so on. Chunk order does
        // not matter because all rows are merged into one multimap afterwards.
        serverIds.stream().collect(Collectors.groupingBy(o -> counter[0]++ / CHUNK_SIZE, Collectors.toList())).forEach(
                (chunkIndex, serverIdsChunk) -> tagsByServerIds.addAll(
                        repository.findTagsByServerIds(serverIdsChunk.toArray(new Long[serverIdsChunk.size()])))
        );

        Multimap<Long, Tag> tagsMap = toServerIdTagsMultimap(tagsByServerIds);

        // merge tags
        for (EndpointServer server : resultList) {
            // A new HashSet is built so the multimap's collection is not shared. A server without
            // rows gets an empty set, which clears its old tags.
            Set<Tag> tags = tagsMap.containsKey(server.getId()) ? new HashSet<>(tagsMap.get(server.getId())) :
                    new HashSet<>();

            Set<Tag> oldTags = server.getTags();
            if (oldTags.isEmpty() && tags.isEmpty()) {
                continue;
            }
            oldTags.addAll(tags);
            oldTags.retainAll(tags);

            if (branoviaProperties.getLogTagsChangesEnabled()) {
                logger.info(
                        EndpointServer.getTagLogString("EndpointServerServiceImpl.normalizeData", server, oldTags));
            }
        }
    }

    /**
     * Each row is a pair of server id and tag; rows whose tag is null are skipped.
     * ArrayListMultimap keeps every value per key, duplicates included.
     */
    private Multimap<Long, Tag> toServerIdTagsMultimap(List<Object[]> tagsByServerIds) {
        Multimap<Long, Tag> multimap = ArrayListMultimap.create();
        for (Object[] row : tagsByServerIds) {
            if (row[1] != null) {
                multimap.put((Long) row[0], (Tag) row[1]);
            }
        }
        return multimap;
    }

    /**
     * REQUIRES_NEW runs this read in its own read-only transaction, suspending any caller
     * transaction. The row holds the status number and its date, in that order; no row gives null.
     */
    @PermitAll
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Pair<Long, Date> getLastStatusNumProperties(String coreId) {
        Object[] props = (Object[]) repository.getLastStatusNumPropertiesByCoreServerId(coreId);
        return props == null ? null : new Pair<>((Long) props[0], (Date) props[1]);
    }

    @PermitAll
    @Transactional
    public void setLastStatusNumProperties(String coreId, Long lastStatusNum, Date lastStatusNumDate) {
        // An unknown core id is ignored. For a known one, both values are set through chained
        // setters and written by JPA at commit.
        EndpointServer endpointServer = repository.findByCoreServerId(coreId);
        if (endpointServer != null) {
            endpointServer.setLastStatusNum(lastStatusNum).setLastStatusNumCollected(lastStatusNumDate);
        }
    }

    public List<EndpointServer> findMatchByList(String name,
            Function<String, List<EndpointServer>> listSupplier) {
        // A null prefix from HostnameUtil ends the search with an empty list. Otherwise the
        // supplier runs a coarse prefix query, and matchHostName keeps only candidates whose
        // hostname matches the full name. The candidate's hostname is passed as the first
        // argument.
        String namePrefix = HostnameUtil.getHostNamePrefix(name);
        if (namePrefix == null) {
            return Collections.emptyList();
        }

        return listSupplier.apply(namePrefix).stream()
                .filter(ep -> HostnameUtil.matchHostName(ep.getHostName(), name))
                .collect(Collectors.toList());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> readByIdIn(Collection<Long> endpointIds) {
        // Null or empty input returns an empty list without querying.
        if (endpointIds == null || endpointIds.isEmpty()) {
            return Collections.emptyList();
        }

        return repository.findByIdIn(endpointIds);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Map<Long, HardwareState> readHardwareStateByEndpointIds(Collection<Long> ids) {
        // Builds a map from endpoint id to hardware state. Collectors.toMap throws
        // IllegalStateException if the repository returns two pairs with the same id.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }

        return repository.findHardwareStateByEpIds(ids).stream()
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSec));
    }

    /**
     * Throws IllegalArgumentException naming the id when no endpoint exists, instead of returning
     * null.
     */
    public EndpointServer findById(Long endpointId) {
        return repository.findById(endpointId)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Endpoint with id %s does not exist", endpointId)));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Set<Long> findWsusOrphanEndpointServerIds() {
        // Delegates to the repository query for WSUS orphan endpoint ids.
        return repository.findWsusOrphanEndpointServerIds();
    }

    @PermitAll
    @Transactional
    public void setDefaultGroupAttribute(List<Long> epIds) {
        // Adds a group attribute with the value "Default for Patching" to each endpoint found. Ids
        // without a row are skipped. The entities are loaded in this transaction, so JPA writes
        // the new attributes at commit.
        readByIdIn(epIds)
                .forEach(es -> es.addAttribute(
                        EndpointAttribute.groupAttr().setValue("Default for Patching")));
    }

    @Transactional(readOnly = true)
    public Set<Long> findOrphanEndpointServerIds() {
        return repository.findOrphanEndpointServerIds();
    }
}
