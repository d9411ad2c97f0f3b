/*
 * Counts, per server, the distinct tool names of compliance rules whose filter matches that
 * server. Counting is double-buffered: count adds to counts, and init publishes those counts to
 * countsForRead and starts a fresh map. readCount sees only what the last init published, so a
 * pass must be init, then count for each rule, then init again. Endpoint ids per rule are cached
 * per thread until clearCaches.
 */
package com.branovia.management.compliance.readiness.utils;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class ComplianceRulesPotentialViolationsCounterImpl implements ComplianceRulesPotentialViolationsCounter {

	/** Maximum load factor before rehash is needed. **/
	private static final float LOAD_FACTOR = 0.75f;
	
	private static final int MINIMAL_CAPACITY = 10;
	
	/**
	 * Filled by count since the last init; readCount does not see it yet.
	 */
	private Map<Long, Collection<String>> counts = Collections.emptyMap();
	
	/**
	 * Snapshot published by the last init and read by readCount.
	 */
	private Map<Long, Collection<String>> countsForRead = Collections.emptyMap();
	
	/**
	 * Map for caching results from {@link EndpointServerService#readIds} calls
	 */
	private static ThreadLocal<Map<ComplianceRule, List<Long>>> endpointIdsByRuleMap = ThreadLocal.withInitial(HashMap::new);
	
	@Autowired
	private EndpointServerService endpointServerService;
	
	@Override
	public List<Long> count(ComplianceRule rule) {
		Validate.notNull(rule, "A rule must be provided");
		
		List<Long> ids = getEndpointIds(rule);
		insert(ids, rule.getToolName());
		
		return ids;
	}
	
	@Override
	public void init(int uniqueIds) {
		Validate.inclusiveBetween(0, Integer.MAX_VALUE, uniqueIds, "Wrong initialization value for ids per label counter");
		// A small or zero count still gets a map sized for 10 servers.
		if (uniqueIds < MINIMAL_CAPACITY) {
			uniqueIds = MINIMAL_CAPACITY;
		}
		countsForRead = counts;
		// Example: 100 ids give 100 / 0.75 + 1 = 134, so 100 entries fit under the load factor
		// without rehashing.
		counts = new HashMap<>(getInitialCapacityWithoutRehashing(uniqueIds, LOAD_FACTOR), LOAD_FACTOR);		
	}

	
	@Override
	public int readCount(long id) {
		int result = 0;
		
		Collection<String> tools = countsForRead.get(Long.valueOf(id));
		if (CollectionUtils.isNotEmpty(tools)) {
			// Duplicates arise when several rules share a tool name for the same server, and
			// distinct counts each name once. Ids never inserted give 0.
			result = (int) tools.stream().distinct().count();
		}
		
		return result;
	}
	
	@Override
	public void clearCaches() {
		endpointIdsByRuleMap.get().clear();
	}

	private List<Long> getEndpointIds(ComplianceRule r) {
		// A rule's filter is queried once per thread; later calls reuse the cached list, which
		// count also returns to its caller.
		return endpointIdsByRuleMap.get().computeIfAbsent(r, rule -> endpointServerService.readIds(new JsonQuery(new Filter(rule.getFilter().getFilter()))));
	}
	
	private void insert(Collection<Long> ids, String label) {
		for (Long serverId : ids) {
			counts.computeIfAbsent(serverId, id -> new LinkedList<>()).add(label);
		}
	}
	
	private int getInitialCapacityWithoutRehashing(int numberOfServers, float loadFactor) {
		return (int) (numberOfServers / loadFactor + 1);
	}
}
