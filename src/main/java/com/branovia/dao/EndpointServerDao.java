/*
 * Looks up and bulk-updates endpoint server records. Lookups match on single fields, on a
 * discovery source with an instance uuid or ESX host name, on an AWS region with a uuid, or on
 * type, DNS names and IP fragments. Each update method changes one column on every server that
 * shares a core server id, touching only rows whose value actually differs.
 */
package com.branovia.dao;

import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EndpointServerDao extends BaseEntityDao<EndpointServer, Long> {
	
	@Override
	public Class<EndpointServer> getBaseEntity() {
		return EndpointServer.class;
	}
	
	public List<EndpointServer> find(EndpointServerPowerState powerState) {
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<EndpointServer> criteria = builder.createQuery(EndpointServer.class);
		Root<EndpointServer> root = criteria.from(EndpointServer.class);
		criteria.where(builder.equal(root.get("powerState"), powerState));
		TypedQuery<EndpointServer> query = em.createQuery(criteria);
		return query.getResultList();
	
	}

	public List<EndpointServer> findByCredentials(Credentials credentials) {
		return findEntities(EndpointServer.class, "credentials", credentials);
	}

	public List<EndpointServer> findByHostName(String host) {
		return findEntities(EndpointServer.class, "hostName", host);
	}

	public EndpointServer findByUuid(DiscoverySource discoverySource, String instanceUuid)  {
		return findEntity(EndpointServer.class, "discoverySource", discoverySource, "instanceUuid", instanceUuid);
	}
	
	/**
	 * Returns the first of possibly several matches, and the query has no ordering, so which one
	 * comes back is not fixed. No match gives null.
	 */
	public EndpointServer findByUuidAndTypeAndNullDiscoverySource(MachineType type, String instanceUuid)  {
		List<EndpointServer> results = em.createQuery("select e from EndpointServer e where e.type = ?1 and e.instanceUuid = ?2 and e.discoverySource IS NULL",
				EndpointServer.class)
					.setParameter(1, type)
					.setParameter(2, instanceUuid)
					.getResultList();
		return results.size() > 0 ? results.get(0) : null;
	}
	
	public EndpointServer findByAwsRegionAndUuid(String awsRegion, String instanceUuid) {
		return findEntity(EndpointServer.class, "awsRegion", awsRegion, "instanceUuid", instanceUuid);
	}

	public List<EndpointServer> findAllByAwsRegionAndUuid(String awsRegion, String instanceUuid) {
		return findEntities(EndpointServer.class, "awsRegion", awsRegion, "instanceUuid", instanceUuid);
	}

	public EndpointServer findActiveDirectoryObjectGuid(String objectGuid) {
		return findEntity(EndpointServer.class, "activeDirectoryObjectGuid", objectGuid);
	}
	
	public List<EndpointServer> findByNotInUuid(DiscoverySource discoverySource, List<String> uuids) {
		if (CollectionUtils.isEmpty(uuids)) {
			// An empty list gets its own query because NOT IN with an empty list is not valid.
			// Here every server in the source is returned, since none of their uuids is listed.
			return em
				.createQuery("select e from EndpointServer e where e.discoverySource = ?1", EndpointServer.class)
				.setParameter(1, discoverySource)
				.getResultList();
		} else {
			// The explicit null check keeps servers with no uuid in the result, since NOT IN
			// against a null uuid is neither true nor false in SQL.
			return em
				.createQuery("select e from EndpointServer e where e.discoverySource = ?1 and (e.instanceUuid not in ?2 or e.instanceUuid is null)", EndpointServer.class)
				.setParameter(1, discoverySource)
				.setParameter(2, uuids)
				.getResultList();
		}
	}
	
	public EndpointServer findByCoreServerId(String coreServerId) {
		return findEntity(EndpointServer.class, "coreServerId", coreServerId);
	}	

	/**
	 * Matches esxHostName, not the hostName field used by the one-argument findByHostName.
	 */
	public List<EndpointServer> findByHostName(DiscoverySource discoverySource, final String hostName) {
		return findEntities(EndpointServer.class,
			"discoverySource", discoverySource, 
			"esxHostName", hostName
		);
	}

	public List<EndpointServer> findByHostNamePrefix(final String hostNamePrefix)  {
		return findEntitiesLike(EndpointServer.class, "hostName", hostNamePrefix);
	}
    
    /**
     * Bulk JPQL update that sets protocolInUse on each server with this core id whose value
     * differs or is null, and returns how many rows changed. With three such servers, two of them
     * already on the protocol, it returns 1. Bulk updates skip the persistence context, so servers
     * already loaded keep their old value until refreshed.
     */
    public int updateProtocolInUseByCoreId(String coreId, String protocol) {
		return em
			.createQuery(
			"update " + EndpointServer.class.getSimpleName() + " eps "
			+ "set eps.protocolInUse = ?1 "
			+ "where eps.coreServerId = ?2 "
			+ "and (eps.protocolInUse <> ?3 or eps.protocolInUse is null)"
		)
	    .setParameter(1, protocol) 
	    .setParameter(2, coreId) 
	    .setParameter(3, protocol)
	    .executeUpdate();
	}

	/**
	 * Same pattern for status. Passing null matches only rows whose status is already null,
	 * because the <> test is never true against null.
	 */
	public int updateStatusByCoreId(String coreId, EndpointServerStatus status) {
		return em
			.createQuery(
			"update " + EndpointServer.class.getSimpleName() + " eps "
			+ "set eps.status = ?1 "
			+ "where eps.coreServerId = ?2 "
			+ "and (eps.status <> ?3 or eps.status is null)"
		)
	    .setParameter(1, status) 
	    .setParameter(2, coreId) 
	    .setParameter(3, status)
	    .executeUpdate();
	}

	/**
	 * Same pattern for powerState; it returns 0 when every server with this core id already has
	 * the given state.
	 */
	public int updatePowerStateByCoreId(String coreId, EndpointServerPowerState powerState) {
		return em
			.createQuery(
			"update " + EndpointServer.class.getSimpleName() + " eps "
			+ "set eps.powerState = ?1 "
			+ "where eps.coreServerId = ?2 "
			+ "and (eps.powerState <> ?3 or eps.powerState is null)"
		)
	    .setParameter(1, powerState) 
	    .setParameter(2, coreId) 
	    .setParameter(3, powerState)
	    .executeUpdate();
	}

	/**
	 * Same pattern for eventLogIndex. For example, index 42 leaves a row alone when its stored
	 * index is already 42.
	 */
	public int updateEventLogIndexByCoreId(String coreId, Long index) {
		return em
			.createQuery(
			"update " + EndpointServer.class.getSimpleName() + " eps "
			+ "set eps.eventLogIndex = ?1 "
			+ "where eps.coreServerId = ?2 "
			+ "and (eps.eventLogIndex <> ?3 or eps.eventLogIndex is null)"
		)
	    .setParameter(1, index) 
	    .setParameter(2, coreId) 
	    .setParameter(3, index)
	    .executeUpdate();
	}

	/**
	 * All three predicates must hold: the given type, a dnsName among hosts, and an ip containing
	 * any of the ips. Only a unique match is returned; zero or several matches both give null.
	 */
	public EndpointServer findByTypeAndHostsAndIps(MachineType machineType, List<String> hosts, List<String> ips) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<EndpointServer> criteria = builder.createQuery(EndpointServer.class);
		Root<EndpointServer> root = criteria.from(EndpointServer.class);
		criteria.where(new Predicate[]{
			builder.equal(root.get("type"), machineType),
			root.get("dnsName").in(hosts),
			createIpPredicates(builder, root.get("ip"), ips)
		});
		TypedQuery<EndpointServer> query = em.createQuery(criteria);
		List<EndpointServer> resultList = query.getResultList();
		if (resultList.size() != 1) {
			return null;
		} else {
			return resultList.get(0);
		}
	}
	
	private Predicate createIpPredicates(CriteriaBuilder builder, Path<String> ipPath, List<String> values) {
		List<Predicate> predicates = new ArrayList<Predicate>(values.size());
		for (String value : values)
			predicates.add(builder.like(ipPath, "%" + value + "%"));
		return builder.or(predicates.toArray(new Predicate[0]));		
	}
	
}
