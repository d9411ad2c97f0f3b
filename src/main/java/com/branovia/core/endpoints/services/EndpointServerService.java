/*
 * Declares the storage and query contract for EndpointServer records. It covers creating, updating
 * and deleting them, and reading them by id, coreServerId, IP, MAC, host or DNS name, cloud
 * instance and directory identifiers. It also declares JsonQuery- and Filter-driven searches,
 * counts, distinct-value reads and bulk updates of tags and credentials. The Filter-taking methods
 * accept the same Filter type that EndpointServerCommonFilters builds. Many read and update
 * methods carry a NotSecured suffix, beside plain counterparts such as readNotSecured next to
 * findById.
 */
package com.branovia.core.endpoints.services;

import com.branovia.core.endpoints.entities.InstanceIdAndRegion;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public interface EndpointServerService {

    EndpointServer create(EndpointServer model);

    EndpointServer update(EndpointServer model);

    void delete(EndpointServer model);

    /**
     * Works on every server the filter selects. The two Long arrays list tags to include and
     * exclude, and the boolean controls overwriting of discovered tags.
     */
    void updateTags(Filter filter, boolean overwriteDiscoveredTags, Long[] includeTags, Long[] excludeTags);

    EndpointServer readByIdNotSecuredAndVerifyExistence(Long id);

    void updateIpsByCoreServerIdNotSecured(String coreServerId, List<String> ips);

    List<String> readIpsByCoreServerIdNotSecured(String coreServerId);

    EndpointServer readByCoreServerIdNotSecured(String coreServerId);

    void updateLastStatusCollectedByCoreServerId(String coreServerId);

    /**
     * Paged: page and pageSize pick the slice of tags for the server with this primitive long id.
     */
    SearchResult<Tag> readTags(long id, int page, int pageSize);

    void deleteByIds(Set<Long> idsToDelete);

    List<EndpointServer> readByIpsNotSecured(String... ips);

    List<Long> readAllInProgressNotSecured();

    OsProperties readOsPropertiesByCoreServerIdNotSecured(String coreServerId);

    List<EndpointServer> readByCredentialsId(Long id);

    long readNumberOfResults(Filter filter);

    /**
     * Three search overloads all return a SearchResult. One runs a full JsonQuery, one takes a
     * list of ids, and searchByValue matches a single value against the named fields, taking only
     * a page number.
     */
    SearchResult<EndpointServer> search(JsonQuery src);

    SearchResult<EndpointServer> search(Long... ids);

    SearchResult<EndpointServer> searchByValue(String value, int page, String... fields);

    List<Long> readIds(JsonQuery src);

    List<String> readOsTypesDistinct(JsonQuery src);

    List<MachineType> readMachineTypesDistinct(JsonQuery src);

    /**
     * The three credential methods each take a Filter for the target servers and return a list of
     * EndpointServer. updateCredentialsOnAbsence and updateCredentialsOnAll differ by name in
     * which matched servers get agentCredentialsId.
     */
    List<EndpointServer> clearCredentials(Filter filter);

    List<EndpointServer> updateCredentialsOnAbsence(Filter filter, Long agentCredentialsId);

    List<EndpointServer> updateCredentialsOnAll(Filter filter, Long agentCredentialsId);

    List<EndpointServer> readByHostName(String hostName);

    List<EndpointServer> readByHostNameAndIp(String hostname, String ip);

    List<EndpointServer> findMatchByName(String name);

    List<EndpointServer> findMatchByHostname(String hostname);

    List<EndpointServer> findMatchByDnsName(String dnsName);

    List<EndpointServer> readByDiscoverySource(DiscoverySource discoverySource);

    /**
     * howOld is a Date cutoff passed by the caller, and the result lists coreServerId strings
     * rather than whole records.
     */
    List<String> readCoreServerIdsWhichLostStatus(Date howOld);

    List<InstanceIdAndRegion> getRecentAwsWindowsInstancesWithoutAdminPassword(DiscoverySource discoverySource);

    List<String> readDuplicatedHostNames();

    EndpointServer readNotSecured(Long id);

    List<EndpointServer> readNotSecured(Set<Long> endpointServerIds);
    /**
     * Takes a Consumer instead of returning the record, so the caller's change runs as
     * updateFunction inside the call, and nothing is returned.
     */
    void readAndUpdate(EndpointServer model, Consumer<EndpointServer> updateFunction);
    List<EndpointServer> readAll();

    EndpointServer readByInstanceUuid(String uuid);
    EndpointServer readByInstanceAwsRegionAndInstanceId(String region, String instanceId);
    EndpointServer readByActiveDirectoryObjectGuid(String uuid);

    EndpointServer readByConnectorGuid(String connectorGuid);

    /**
     * Both counts are limited to the given ids and return a boxed Long.
     */
    Long countByIdsWithPowerState(List<Long> ids, EndpointServerPowerState powerState);

    Long countByIdsWithStatus(List<Long> ids, EndpointServerStatus status);

    List<EndpointServer> readConnectedEndpointByNameOrDnsnameOrHostnameOrIp(String value);

    List<Long> readDiscoverySourceTypeNotEqual(DiscoverySourceType discoverySourceType);

    List<EndpointServer> readMacDuplicates();

    List<EndpointServer> readIpDuplicates();

    /**
     * The boolean tells the method whether the list came from MAC or from IP duplicate detection,
     * which matches readMacDuplicates and readIpDuplicates.
     */
    void resolveDuplicates(List<EndpointServer> endpointServers, boolean isMacDuplicates);

    List<EndpointServer> readAwsDuplicates();

    List<EndpointServer> readHostnameDuplicates();

    List<EndpointServer> findByHostnameLike(String hostname);

    List<EndpointServer> findByDnsNameLike(String dnsName);

    List<EndpointServer> readByMacNotSecured(String mac);

    /**
     * Returns the same pair of values that setLastStatusNumProperties stores: a Long property
     * count and a Date, keyed by coreServerId.
     */
    Pair<Long, Date> getLastStatusNumProperties(String coreServerId);
    void setLastStatusNumProperties(String coreServerId, Long numProperties, Date lastStatus);
    List<EndpointServer> readByIdIn(Collection<Long> ids);
    /**
     * The result map is keyed by endpoint server id, one HardwareState per id.
     */
    Map<Long, HardwareState> readHardwareStateByEndpointIds(Collection<Long> ids);

    EndpointServer findById(Long id);

    Set<Long> findWsusOrphanEndpointServerIds();

    void setDefaultGroupAttribute(List<Long> endpointServerIdsToSubscribeToDefaultGroup);

    Map<Long, Collection<Tag>> readAssignedTags(TagSource tagSource);

    Set<Long> findOrphanEndpointServerIds();
}
