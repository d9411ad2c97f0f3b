/*
 * Spring Data JPA repository for Tag entities keyed by Long id. It mixes derived finder methods
 * with JPQL queries that join through EndpointServer.tags, plus one native SQL count.
 */
package com.branovia.core.tags.repositories;

import com.branovia.model.DiscoverySource;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TagRepository extends JpaRepository<Tag, Long>{
	
	List<Tag> findAllBySourceOrderByCreationDateDesc(TagSource tagSource);
	
	Set<Tag> findAllByOrderByCreationDateDesc();

	Tag findBySourceAndName(TagSource tagSource, String name);

	@Query("select t from Tag t where t.source = ?1 and t.name in ?2")
	Set<Tag> findBySourceAndNamesIn(TagSource tagSource, Collection<String> tagNames);
	
	@Query("select t from Tag t where t.id in ?1")
	Set<Tag> findByIdsIn(Collection<Long> tagIds);
	
	/**
	 * distinct returns each matching tag once, even when several servers carry it.
	 */
	@Query("select distinct t from EndpointServer s join s.tags t where s.discoverySource = ?1 and t.source = ?2 and t.name not in ?3")
	List<Tag> findByEndpointServerDiscoverySourceAndSourceAndIgnoreSpecificNames(DiscoverySource discoverySource, TagSource tagSource, Collection<String> specificNamesToIgnore);
	
	@Query("select distinct t from EndpointServer s join s.tags t where s.discoverySource = ?1 and t.source = ?2")
	List<Tag> findByEndpointServerDiscoverySourceAndSource(DiscoverySource discoverySource, TagSource tagSource);
	
	/**
	 * A tag is an orphan when it has the given source, was created at or before the cutoff, and no
	 * EndpointServer links it. An unused tag created after the cutoff is therefore kept.
	 */
	@Query("select t from Tag t where t.source = ?1 and t.creationDate <= ?2 and t.id not in (select t2.id from EndpointServer s join s.tags t2 where t2.source = ?1)")
	List<Tag> findOrphanBySource(TagSource tagSource, Date timeToDeleteBeforeOrphans);

	/**
	 * The LEFT JOIN keeps tags with no endpoints, giving them a count of 0; each row is [tag id,
	 * endpoint count].
	 */
	@Query(nativeQuery = true, value =
			"SELECT t.ID, COUNT(est.ENDPOINT_SERVER_ID) AS endpoint_count " +
			"FROM tag t " +
			"LEFT JOIN ENDPOINT_SERVER_TAG est ON t.ID = est.TAG_ID " +
			"GROUP BY t.ID")
	List<Object[]> getTagIdToAssignedEndpointsCount();
}
