/*
 * Spring Data JPA repository for EndpointServer rows. It combines derived finders, JPQL queries
 * and PostgreSQL native queries (split_part) to look up servers by their identifiers, read tags,
 * status timestamps and hardware state, count servers by power state or status, and list
 * duplicates. The ip column holds a comma-separated list. The native name/IP lookup and the
 * IP-duplicate query expand it with split_part into at most ten (id, ip) rows and drop empty
 * parts, so an address after the tenth comma is never matched. The two @Modifying updates write
 * straight to the table and must run inside a caller's transaction. The last two queries return
 * ids of servers with no pg_computer row; the first is limited to WSUS discovery sources.
 */
package com.branovia.core.endpoints.repositories;

import com.branovia.core.endpoints.entities.InstanceIdAndRegion;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsProperties;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Interface for DB operations on EndpointServer entities
 */
public interface EndpointServerRepository extends JpaRepository<EndpointServer, Long> {
	/**
	 * Single-entity finders like this one return null when no row matches and fail with an
	 * IncorrectResultSizeDataAccessException when several rows match.
	 */
	EndpointServer findByCoreServerId(String coreServerId);

	EndpointServer findByInstanceUuid(String instanceUuid);

	/**
	 * Arguments bind by position: the first to awsRegion, the second to instanceUuid.
	 */
	EndpointServer findByAwsRegionAndInstanceUuid(String region, String awsId);

	EndpointServer findByConnectorGuid(String guid);

	/**
	 * Only the column is lowercased, so the argument must already be lowercase; passing "Web01"
	 * finds nothing even when a row stores "web01".
	 */
	@Query("select es from EndpointServer es where lower(es.hostName)=?1")
	List<EndpointServer> findByHostName(String hostname);

	List<EndpointServer> findByIpContaining(String ip);

	/**
	 * The host name here is an exact, case-sensitive match, unlike findByHostName; the ip part is
	 * a substring match.
	 */
	List<EndpointServer> findByHostNameAndIpContaining(String hostName, String ip);

	List<EndpointServer> findByDiscoverySource(DiscoverySource discoverySource);

	List<EndpointServer> findByCredentialsId(Long credentialsId);

	/**
	 * Each row is {server id, Tag}, one row per tag, so a server with three tags appears three
	 * times and a server without tags does not appear.
	 */
	@Query("select s.id, t from EndpointServer s join s.tags t where s.id in ?1")
	List<Object[]> findTagsByServerIds(Long... serversId);

	/**
	 * The argument is a single server id; tags come back one page at a time, ordered by name.
	 */
	@Query("select t from EndpointServer s join s.tags t where s.id = ?1 order by t.name asc")
	Page<Tag> findTagsById(Long serverIds, Pageable pageable);

	/**
	 * Same row shape as findTagsByServerIds, limited to tags whose source equals the first
	 * argument.
	 */
	@Query("select s.id, t from EndpointServer s join s.tags t where t.source = ?1 and s.id in ?2")
	List<Object[]> findTagsBySourceAndServerIds(TagSource source, Long... serversId);

	/**
	 * Returns the raw ip string, which may hold several comma-separated addresses.
	 */
	@Query("select s.ip from EndpointServer s where s.coreServerId = ?1")
	String findIpByCoreServerId(String coreServerId);

	/**
	 * Builds an OsPropertiesImpl from three columns inside the query, so the full entity is never
	 * loaded.
	 */
	@Query("select new com.branovia.os.OsPropertiesImpl(s.osFamily,s.osArchitecture,s.osName) from EndpointServer s where s.coreServerId = ?1")
	OsProperties findOsPropertiesByCoreServerId(String coreServerId);

	/**
	 * Groups on the stored value, so "Web01" and "web01" count as different names here, while
	 * findHostnameDuplicates lowercases them; null host names count as 0 and never show up.
	 */
	@Query("select s.hostName from EndpointServer s group by s.hostName having count(s.hostName) >1")
	List<String> findDuplicatedHostNames();

	/**
	 * A server is reported only when it is ON, has vlink INSTALLED and its last status time is
	 * before the cutoff; a null lastStatusCollected fails the comparison, so that row is not
	 * returned.
	 */
	@Query("select s.coreServerId from EndpointServer s where s.powerState = com.branovia.model.shared.EndpointServerPowerState.ON and s.lastStatusCollected < ?1 and s.vlinkStatus = com.branovia.model.shared.VLinkStatus.INSTALLED")
	List<String> findEndpointsWhichLostStatus(Date lastStatusCollected);

	/**
	 * Bulk update against the table: it needs an active transaction, bypasses already-loaded
	 * EndpointServer instances, which keep their old value, and returns the number of rows
	 * updated, 0 for an unknown core id.
	 */
	@Modifying
	@Query("update EndpointServer s set s.lastStatusCollected = ?2 where s.coreServerId = ?1")
	int updateLastStatusCollectedByCoreServerId(String coreServerId, Date lastStatusCollected);

	/**
	 * The os argument is wrapped as %os% and compared with the lowercased guest OS name, so it
	 * must be lowercase; only ON servers of the given source whose raw admin password is still
	 * null are returned, as (id, region, instance) triples.
	 */
	@Query("select new com.branovia.core.endpoints.entities.InstanceIdAndRegion(s.id, s.awsRegion, s.instanceUuid) from EndpointServer s where s.discoverySource = ?1 and s.powerState = com.branovia.model.shared.EndpointServerPowerState.ON and lower(s.guestOSFullName) like %?2% and s.awsWindowsAdminRawPassword is null")
	List<InstanceIdAndRegion> findByDiscoverySourceAndOsAndLaunchTimeRange(DiscoverySource discoverySource, String os);

	/**
	 * A task is in progress when the last task item exists and its status is UNKNOWN, QUEUED or
	 * PENDING_APPROVAL; only ids are loaded.
	 */
	@Query("select s.id from EndpointServer s where s.lastTaskItem is not null and s.lastTaskItem.status in (com.branovia.model.shared.AgentTaskItemStatus.UNKNOWN, com.branovia.model.shared.AgentTaskItemStatus.QUEUED, com.branovia.model.shared.AgentTaskItemStatus.PENDING_APPROVAL)")
	List<Long> findAllInProgress();

	EndpointServer findByActiveDirectoryObjectGuid(String objectGuid);

	/**
	 * Counts the listed ids that have the given power state; ids with no row add nothing, so the
	 * result can be smaller than the list.
	 */
	@Query("select count(s.id) from EndpointServer s where s.id in ?1 and s.powerState = ?2")
	Long countByIdsWithPowerState(List<Long> serverIds, EndpointServerPowerState powerState);

	/**
	 * Same counting as countByIdsWithPowerState, applied to the status column.
	 */
	@Query("select count(s.id) from EndpointServer s where s.id in ?1 and s.status = ?2")
	Long countByIdsWithStatus(List<Long> serverIds, EndpointServerStatus status);

	/**
	 * @param value The endpoint server name or DnsName or HostName or IP
	 * @return Distinct list of EndpointServer entity
	 */
	@Query(nativeQuery = true, value = "SELECT DISTINCT es.* FROM endpoint_server es JOIN (" +
			"SELECT * FROM ( SELECT id, split_part(ip, ',',1) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',2) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',3) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',4) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',5) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',6) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',7) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',8) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',9) AS ip FROM endpoint_server UNION ALL " +
			"SELECT id, split_part(ip, ',',10) AS ip FROM endpoint_server " +
			") "+
			" AS ips_collected WHERE ip <> '') AS eip on es.id=eip.id " +
			"WHERE es.name = ?1 OR es.dnsname = ?1 OR es.hostname = ?1 OR eip.ip = ?1")
	List<EndpointServer> findEndpointServerByNameOrDnsnameOrHostnameOrIp(String value);

	/**
	 * Retrieves server entities with state 'connected' and server-id not in endpointServerIds list
	 * @param endpointServerIds
	 * @return List of Endpoint server
	 */
	@Query("SELECT ep FROM EndpointServer ep WHERE ep.vlinkState = com.branovia.model.shared.VLinkState.CONNECTED AND ep.id NOT IN ?1")
	List<EndpointServer> findConnectedAndNotIn(List<Long> endpointServerIds);

	/**
	 * Retrieves a list of duplicated endpoint servers with the same IP address
	 * @return List of endpoint server
	 */
	@Query(nativeQuery = true, value = "WITH endpoint_ip AS(" +
		"SELECT * FROM "+
        "        ( SELECT id, split_part(ip, ',',1) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',2) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',3) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',4) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',5) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',6) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',7) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',8) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',9) AS ip FROM endpoint_server UNION ALL"+
        "         SELECT id, split_part(ip, ',',10) AS ip FROM endpoint_server"+
        "       )  AS ips_collected WHERE ip <> '') "+
		"SELECT * FROM endpoint_server es "+
		"JOIN endpoint_ip eip on es.id=eip.id WHERE eip.ip IN "+
		"(SELECT ip FROM endpoint_ip GROUP BY ip HAVING count(*) > 1)")
	List<EndpointServer> findIpDuplicates();

	/**
	 * Retrieves a list of duplicated endpoint servers with the same AWS region and Instance UID
	 * @return List of endpoint server
	 */
	@Query(nativeQuery = true, value = "WITH aws_region_uid AS (SELECT aws_region, instance_uuid " +
				"FROM endpoint_server WHERE aws_region IS NOT NULL AND instance_uuid IS NOT NULL " +
				"GROUP BY aws_region, instance_uuid HAVING COUNT(*) > 1) " +
				"SELECT * FROM endpoint_server es JOIN aws_region_uid ruid ON es.aws_region=ruid.aws_region " +
				"AND es.instance_uuid=ruid.instance_uuid")
	List<EndpointServer> findAwsRegionAndUidDuplicates();

	/**
	 * Retrieves a list of duplicated endpoint servers with the same hostname
	 * @return List of endpoint server
	 */
	@Query(nativeQuery = true, value = "WITH hostname_low AS (SELECT lower(hostname) as hostname " +
			"FROM endpoint_server WHERE hostname IS NOT NULL)," +
			"hostname_dup AS (SELECT hostname FROM hostname_low GROUP BY hostname " +
			"HAVING COUNT(*) > 1)" +
			"SELECT * FROM endpoint_server es JOIN hostname_dup hm ON lower(es.hostname)=hm.hostname")
	List<EndpointServer> findHostnameDuplicates();

	/**
	 * Retrieves a list of duplicated endpoint servers with the same MAC address
	 * @return List of endpoint server
	 */
	@Query(nativeQuery = true, value = "WITH mac_low AS (SELECT lower(mac_address) as mac_address " +
			"FROM endpoint_server WHERE mac_address IS NOT NULL)," +
			"mac_dup AS (SELECT mac_address FROM mac_low GROUP BY mac_address " +
			"HAVING COUNT(*) > 1)" +
			"SELECT * FROM endpoint_server es JOIN mac_dup md ON lower(es.mac_address)=md.mac_address")
	List<EndpointServer> findMacDuplicates();

	/**
	 * The column is lowercased and the pattern is used as given, so callers supply lowercase text
	 * and their own wildcards, e.g. "%web%"; the next two queries follow the same rule.
	 */
	@Query("select ep from EndpointServer ep where lower(ep.name) like ?1")
	List<EndpointServer> findByNameLike(String likeName);

	@Query("select ep from EndpointServer ep where lower(ep.hostName) like ?1")
	List<EndpointServer> findByHostnameLike(String likeName);

	@Query("select ep from EndpointServer ep where lower(ep.dnsName) like ?1")
	List<EndpointServer> findByDnsNameLike(String likeName);

	/**
	 * Exact, case-sensitive MAC match, whereas findMacDuplicates compares lowercased values.
	 */
	@Query("select ep from EndpointServer ep where ep.macAddress = ?1")
	List<EndpointServer> findByMacAddress(String macAddress);

	/**
	 * The matching row holds lastStatusNum and lastStatusNumCollected and comes back as an
	 * Object[] typed as Object, which callers must cast; the result is null when no server has
	 * that core id.
	 */
	@Query("select s.lastStatusNum,s.lastStatusNumCollected from EndpointServer s where s.coreServerId = ?1")
	Object getLastStatusNumPropertiesByCoreServerId(String coreServerId);

	/**
	 * Bulk update with the same transaction requirement as
	 * updateLastStatusCollectedByCoreServerId; the updated row count is not returned.
	 */
	@Modifying
	@Query("update EndpointServer s set s.lastStatusNum = ?2, s.lastStatusNumCollected = ?3 where s.coreServerId = ?1")
	void setLastStatusNumPropertiesByCoreServerId(String coreServerId, Long lastStatusNum, Date lastStatusNumCollected);

	/**
	 * The left join keeps servers with no discovery source (ds.id is null), so they are returned
	 * along with servers whose source type differs from the argument.
	 */
	@Query(nativeQuery = true, value = "SELECT ep.id FROM endpoint_server ep LEFT OUTER JOIN discovery_source " +
			"ds ON ep.discovery_source_id=ds.id WHERE ds.id is null or ds.endpoint_type <> ?1")
	List<Long> findIdByDiscoverySourceTypeNotEqual(String type);

	/**
	 * Ids that have no row are simply absent from the result.
	 */
	List<EndpointServer> findByIdIn(Collection<Long> endpointServerIds);

	/**
	 * Returns one Pair of server id and HardwareState for each matching HardwareState row; servers
	 * without one are absent.
	 */
	@Query("SELECT new com.branovia.utils.Pair(h.endpointServer.id, h) from HardwareState h where h.endpointServer.id in ?1")
	List<Pair<Long, HardwareState>> findHardwareStateByEpIds(Collection<Long> endpointServerIds);


//-----------------------------
	//Queries on PG
	//-----------------------------
	@Query(value = "select es.id from endpoint_server es " +
			"join discovery_source ds on es.discovery_source_id = ds.id " +
			"and ds.endpoint_type = 'WSUS' " +
			"left join pg_computer c on es.id = c.endpoint_server_id " +
			"where c.id is null",nativeQuery = true)
	Set<Long> findWsusOrphanEndpointServerIds();

	/**
	 * Wider form of the WSUS query above: any server without a pg_computer row, whatever its
	 * discovery source.
	 */
	@Query(nativeQuery = true,value = "select e.id from endpoint_server e " +
			"left join pg_computer c on e.id = c.endpoint_server_id " +
			"where c.id is null")
	Set<Long> findOrphanEndpointServerIds();
}
