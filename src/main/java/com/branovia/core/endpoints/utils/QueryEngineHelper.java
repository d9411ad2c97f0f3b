/*
 * Builds query-engine queries over EndpointServer and post-processes agent facets in search
 * results. Queries are normalized and then scoped before running; a null from scoping yields an
 * empty result rather than a query. normalizeFacets takes the agent and native-agent facets out of
 * a result, recounts them, and splits each combined key into per-agent dynamic facets. For every
 * agent named in the filter it recounts with that agent's own condition removed from the JSON, so
 * that agent's column still shows all its values. An empty bucket holding the remainder of the
 * total is then added to each facet.
 */
package com.branovia.core.endpoints.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.filters.services.ScopeJsonQueryUtil;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueryEngineHelper {
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Facet names that mean a missing agent: "null,null" for a V-agent name and version, "null"
	 * for a native agent name. They are skipped when building facets and used as the key of the
	 * remainder bucket.
	 */
	private static final String EMPTY_KEY = "null,null";
	private static final String NATIVE_AGENT_EMPTY_KEY = "null";
	/**
	 * Grouped-count keys for these field lists are read as comma-joined values in this field
	 * order; the V-agent key has four parts and the native one has three.
	 */
	private static final String AGENT_FACET = "agentName,agentVersion,packageName,installationStatus";
	private static final String NATIVE_AGENT_FACET = "nativeAgentName,nativeAgentVersion,nativeAgentStatus";
	private static final String AGENT_INSTALLATION_FIELD = "agentInstallations";
	private static final String NATIVE_AGENT_INSTALLATION_FIELD = "nativeAgentInstallations";
	
	@Autowired
	private QueryEngineService queryEngineService;
	
	@Autowired
	private MongoStyleQueryUtil mongoStyleQueryUtil;
	
	@Autowired
	private ScopeJsonQueryUtil scopeJsonQueryUtil;
	
	@Autowired
	private ObjectMapper objectMapper;
	
    /**
     * The value is JSON-string escaped before being placed inside the quoted template, and each
     * field gets a case-insensitive like clause. The clauses are OR-ed into one filter with no
     * sub-queries.
     */
    public JsonQuery createQueryByOrOfLike(String value, String[] fields) {
        List<String> subQueries = new ArrayList<>(fields.length);
        String escapedValue = new String(JsonStringEncoder.getInstance().quoteAsString(value));
        for (String field : fields) {
        	subQueries.add(String.format("{\"%s\":{\"$like_nocase\":\"%s\"}}", field, escapedValue));
        }
        return new JsonQuery(new Filter(mongoStyleQueryUtil.or(subQueries.toArray(new String[subQueries.size()])), new String[0]));
    }

	public JsonQuery createQueryByIds(Long... ids) {
		return new JsonQuery(new Filter(mongoStyleQueryUtil.in("id", ids), new String[0]));
	}
	
    /**
     * Returns an empty list when scoping yields null. The caller's query is modified in place by
     * the normalize step.
     */
    public List<Tuple> readProjectionsInternal(JsonQuery query, String... properties) {
        List<Tuple> result = Collections.emptyList();
        query = normalizeAndScopeQuery(query);
        if (query != null) {
			TypedQuery<Tuple> typedQuery = queryEngineService.toTypedQuery(EndpointServer.class, query, true, properties);
			result = typedQuery.getResultList();
        }
        return result;
    }
    
	/**
	 * Normalization overwrites the query text on the given object before scoping, so callers see
	 * the normalized filter afterwards.
	 */
	public JsonQuery normalizeAndScopeQuery(JsonQuery query) {
		query.setQuery(mongoStyleQueryUtil.normalize(query.getFilter()));
		return scopeJsonQueryUtil.scope(query);
	}

	public Map<String, Long> countByStringField(JsonQuery query, String fieldName) {
		return countByField(query, fieldName, String.class);
	}

	/**
	 * Same null-scope rule as readProjectionsInternal: no scoped query gives an empty map.
	 */
	public <F extends Comparable<F>> Map<F, Long> countByField(JsonQuery query,	String fieldName, Class<? extends F> fieldClass) {
		query = normalizeAndScopeQuery(query);
		if (query != null) {
			return queryEngineService.countGroupedByField(EndpointServer.class, query, fieldName, false);
		}
		return Collections.emptyMap();	
	}
	
	private void calcEmptyFacets(Map<String, FieldFacet> dynamicFacets, long total) {
		for (FieldFacet facet : dynamicFacets.values())
			calcEmptyFacet(facet, total);
	}

	/**
	 * Sums every bucket except the empty ones and adds the shortfall against total as the empty
	 * bucket. If the facet holds a "null" key, the bucket uses that key instead of "null,null".
	 * Example: total 10 with {"pkg,ok":4,"pkg,failed":3} adds "null,null" with 3. Nothing is added
	 * when the non-empty counts reach total.
	 */
	private void calcEmptyFacet(FieldFacet facet, long total) {
		long totalNotEmpty = 0;
		String emptyKey = EMPTY_KEY;
		for (Entry<Object, Long> entry : facet.getValues().entrySet()) {
			if (!EMPTY_KEY.equals(entry.getKey()) && !NATIVE_AGENT_EMPTY_KEY.equals(entry.getKey())) {
				totalNotEmpty += entry.getValue();
			} else if (NATIVE_AGENT_EMPTY_KEY.equals(entry.getKey())){
				emptyKey = NATIVE_AGENT_EMPTY_KEY;
			}
		}
		if (total > totalNotEmpty) {
			facet.addValue(emptyKey, total - totalNotEmpty);
		}
	}
	
	public void calculateDynamicFacets(JsonQuery request, SearchResult<EndpointServer> result, FieldFacet agentsFacet) {
		calculateDynamicFacets(request, result, agentsFacet, true, true);
	}

	/**
	 * Each call builds a fresh map and adds its facets to the result. V-agent filtered facets
	 * replace same-named unfiltered ones, while native filtered facets are merged into them.
	 */
	private void calculateDynamicFacets(JsonQuery request, SearchResult<EndpointServer> result, FieldFacet agentsFacet, boolean vAgents, boolean nativeAgents) {
		Map<String, FieldFacet> dynamicFacets = new HashMap<>();
		addNotFilteredFieldsFacets(dynamicFacets, agentsFacet, result.getTotalResults());		
		if (vAgents)
			addFilteredFieldsFacetsForVAgents(dynamicFacets, request);
		if (nativeAgents)
			addFilteredFieldsFacetsForNativeAgents(dynamicFacets, request);
		result.addDynamicFacets(dynamicFacets.values());
	}
	
	/**
	 * A four-part key "a,1.0,pkg,ok" becomes facet "a,1.0" with value "pkg,ok"; a three-part key
	 * "n,2,up" becomes facet "n" with value "2,up". Keys whose name part is empty are dropped here
	 * and then counted back through calcEmptyFacets.
	 */
	private void addNotFilteredFieldsFacets(Map<String, FieldFacet> dynamicFacets, FieldFacet agentsFacet, long totalResults) {
		for (Entry<Object, Long> entry : agentsFacet.getValues().entrySet()) {
			String[] facetNameValue = splitDynamicFieldNameAndValue((String)entry.getKey());
			if (!EMPTY_KEY.equals(facetNameValue[0]) && !NATIVE_AGENT_EMPTY_KEY.equals(facetNameValue[0])) {
				FieldFacet facet = dynamicFacets.get(facetNameValue[0]);
				if (facet == null) {
					facet = new FieldFacet();
					facet.setName(facetNameValue[0]);
					dynamicFacets.put(facet.getName(), facet);
				}
				facet.addValue(facetNameValue[1], entry.getValue());
			}
		}
		
		calcEmptyFacets(dynamicFacets, totalResults);
	}
	
	private void addFilteredFieldsFacetsForVAgents(Map<String, FieldFacet> dynamicFacets, JsonQuery request) {
		// A filter that cannot be parsed is only logged; facets built so far are kept.
		try {
			Collection<String[]> filterAgents = resolveFilteredAgents(request, AGENT_INSTALLATION_FIELD);
			for (String[] agent : filterAgents) {
				FieldFacet facet = createFilteredVAgentFacet(request, agent[0], agent[1]);
				dynamicFacets.put(facet.getName(), facet);
			}
		} catch (IOException ex) {
			logger.warn("Failed to calculate dynamic facets for filtered columns", ex);
		}
	}
	
	private void addFilteredFieldsFacetsForNativeAgents(Map<String, FieldFacet> dynamicFacets, JsonQuery request) {
		try {
			Collection<String[]> filterAgents = resolveFilteredNativeAgents(request, NATIVE_AGENT_INSTALLATION_FIELD);
			for (String[] agent : filterAgents) {
				FieldFacet facet = createFilteredNativeAgentFacet(request, agent);
				if (dynamicFacets.containsKey(facet.getName())) {
					Map<Object, Long> values = facet.getValues(); 
					for (Entry<Object, Long> entry : values.entrySet()) {
						dynamicFacets.get(facet.getName()).addValue(entry.getKey(), entry.getValue());
					}
					
				} else {
					dynamicFacets.put(facet.getName(), facet);
				}
				
			}
		} catch (IOException ex) {
			logger.warn("Failed to calculate dynamic facets for filtered columns", ex);
		}
	}
	
	/**
	 * findValues collects every field with this key at any depth. Agents are deduplicated by
	 * "name:version", and filter nodes lacking either name or version are ignored.
	 */
	private Collection<String[]> resolveFilteredAgents(JsonQuery request, String key) throws IOException {
		Map<String, String[]> agentsMap = new HashMap<>();
		JsonNode jsonRoot = objectMapper.readTree(request.getFilter().getQuery());
		for (JsonNode filterNode : jsonRoot.findValues(key)) {
			Iterator<String> fieldNames = filterNode.fieldNames();
			if (fieldNames.hasNext()) {
				String firstFieldName = fieldNames.next();
				// A first field starting with "$" is an operator wrapper, so its inner object
				// holds name and version. A node without both "name" and "version" names no
				// agent facet and is skipped.
				if (firstFieldName.startsWith("$")) {
					filterNode = filterNode.get(firstFieldName);
				}	
				if (filterNode.get("name") == null || filterNode.get("version") == null) {
					continue;
				}
				String name = filterNode.get("name").textValue(); 
				String version = filterNode.get("version").textValue();
				agentsMap.put(name + ":" + version, new String[] {name, version});
			}
		}
		return agentsMap.values();
	}
	
	/**
	 * Unlike V agents, the version is optional: a name-only node yields a one-element array keyed
	 * by the name alone.
	 */
	private Collection<String[]> resolveFilteredNativeAgents(JsonQuery request, String key) throws IOException {
		Map<String, String[]> agentsMap = new HashMap<>();
		JsonNode jsonRoot = objectMapper.readTree(request.getFilter().getQuery());
		for (JsonNode filterNode : jsonRoot.findValues(key)) {
			Iterator<String> fieldNames = filterNode.fieldNames();
			if (fieldNames.hasNext()) {
				String firstFieldName = fieldNames.next();
				if (firstFieldName.startsWith("$")) {
					filterNode = filterNode.get(firstFieldName);
				}	
				// A node without "name" names no agent facet and is skipped.
				if (filterNode.get("name") == null) {
					continue;
				}
				String name = filterNode.get("name").textValue(); 
				JsonNode versionNode = filterNode.get("version");
				if (versionNode == null) {
					agentsMap.put(name, new String[] {name});	
				} else {
					String version = versionNode.textValue();
					agentsMap.put(name + ":" + version, new String[] {name, version});		
				}
			}
		}
		return agentsMap.values();
	}
	
	/**
	 * The facet name "name,version" matches the name used for the unfiltered facet, so the map
	 * entry is replaced. Only grouped keys starting with that prefix are kept, minus the prefix:
	 * "a,1.0,pkg,ok" becomes "pkg,ok". The total is counted over the same reduced query, so the
	 * empty bucket reflects servers matched without this agent's condition.
	 */
	private FieldFacet createFilteredVAgentFacet(JsonQuery request, String agentName, String agentVersion) throws IOException {
		FieldFacet facet = new FieldFacet();
		String facetName = agentName + "," + agentVersion;
		facet.setName(facetName);
		
		JsonQuery jsonQuery = prepareQueryWithoutFilteredAgent(request, agentName, agentVersion, AGENT_INSTALLATION_FIELD);
		
		Map<String, Long> facetValues = queryEngineService.countGroupedByField(
				EndpointServer.class, jsonQuery, AGENT_FACET, false);
		
		for (Entry<String, Long> entry : facetValues.entrySet()) {
			if (entry.getKey().startsWith(facetName + ",")) {
				facet.addValue(entry.getKey().substring(facetName.length()+1), entry.getValue());
			}
		}
		long total = queryEngineService.countEntries(EndpointServer.class, jsonQuery).getSingleResult();
		calcEmptyFacet(facet, total);

		return facet;
	}

	/**
	 * Only the name is used. A null version makes isMatchAgent remove every condition for this
	 * agent, whatever the version.
	 */
	private FieldFacet createFilteredNativeAgentFacet(JsonQuery request, String[] nameAndVersion) throws IOException {
		String agentName = nameAndVersion[0];
		FieldFacet facet = new FieldFacet();
		facet.setName(agentName);
		
		JsonQuery jsonQuery = prepareQueryWithoutFilteredAgent(request, agentName, null, NATIVE_AGENT_INSTALLATION_FIELD);
		
		Map<String, Long> facetValues = queryEngineService.countGroupedByField(
				EndpointServer.class, jsonQuery, NATIVE_AGENT_FACET, false);
		
		for (Entry<String, Long> entry : facetValues.entrySet()) {
			if (entry.getKey().startsWith(agentName + ",")) {
				facet.addValue(entry.getKey().substring(agentName.length()+1), entry.getValue());
			}
		}
		long total = queryEngineService.countEntries(EndpointServer.class, jsonQuery).getSingleResult();
		calcEmptyFacet(facet, total);

		return facet;
	}
	
	/**
	 * The filter text is parsed again, so the request itself is left unchanged. Sub-queries are
	 * copied over as they are.
	 */
	private JsonQuery prepareQueryWithoutFilteredAgent(JsonQuery request, String agentName, String agentVersion, String key) throws IOException {
		JsonNode root = objectMapper.readTree(request.getFilter().getQuery());
		filterOutInstallationNodeByAgent(root, agentName, agentVersion, key);
		
		Filter origFilter = request.getFilter();
		String[] subQueries = origFilter.getSubQueries().toArray(new String[origFilter.getSubQueries().size()]);
		return new JsonQuery(new Filter(root.toString(), subQueries));	
	}
	
	/**
	 * Walks objects and arrays recursively. Inside an object the matching field is removed; inside
	 * an array the whole element that holds a matching field is removed, so an $or/$and branch for
	 * the agent disappears entirely.
	 */
	private void filterOutInstallationNodeByAgent(JsonNode root, String agentName, String agentVersion, String key) {
		if (root.isObject()) {
			Iterator<Entry<String, JsonNode>> fields = root.fields();
			while (fields.hasNext()) {
				removeIfMatches(agentName, agentVersion, key, fields);
			}
		} else if (root.isArray()) {
			Iterator<JsonNode> elements = root.elements();
			while (elements.hasNext()) {
				JsonNode element = elements.next();
				Iterator<Entry<String, JsonNode>> fields = element.fields();
				while (fields.hasNext()) {
					removeFromElementsIfMatches(agentName, agentVersion, key, elements, fields);
				}
			}
		} 
	}

	private void removeFromElementsIfMatches(String agentName, String agentVersion, String key, Iterator<JsonNode> elements, Iterator<Entry<String, JsonNode>> fields) {
		Entry<String, JsonNode> field = fields.next();
		if (isMatchAgent(field, agentName, agentVersion, key)) {
			elements.remove();
		} else {
			filterOutInstallationNodeByAgent(field.getValue(), agentName, agentVersion, key);
		}
	}

	private void removeIfMatches(String agentName, String agentVersion, String key, Iterator<Entry<String, JsonNode>> fields) {
		Entry<String, JsonNode> field = fields.next();
		if (isMatchAgent(field, agentName, agentVersion, key)) {
			fields.remove();
		} else {
			filterOutInstallationNodeByAgent(field.getValue(), agentName, agentVersion, key);
		}
	}
	
	/**
	 * Matches only fields named by key. Like the resolvers, it unwraps a first "$" operator. The
	 * name must be equal, and the version matches when the node has none, when it is equal, or
	 * when agentVersion is null.
	 */
	private boolean isMatchAgent(Entry<String, JsonNode> field, String agentName, String agentVersion, String key) {
			if (field.getKey().equals(key)) {
				JsonNode node = field.getValue();
				Iterator<String> fieldNames = node.fieldNames();
				if (fieldNames.hasNext()) {
					String firstFieldName = fieldNames.next();
					if (firstFieldName.startsWith("$")) {
						node = node.get(firstFieldName);
					}	
					return node.get("name") != null &&
							agentName.equals(node.get("name").asText())
						&& (node.get("version") == null || node.get("version").asText().equals(agentVersion) || agentVersion == null);
				}
			}
			return false;
	}
	
	/**
	 * Keys must have three or four comma-separated parts, or indexing fails.
	 */
	private String[] splitDynamicFieldNameAndValue(String facet) {
		String[] propsArray = facet.split(",");
		if (propsArray.length == 4) {
			return new String[] { propsArray[0] + "," + propsArray[1],
					propsArray[2] + "," + propsArray[3] };
		}
		return new String[] { propsArray[0],
				propsArray[1] + "," + propsArray[2] };
	}

	/**
	 * Each agent facet found is removed from the result, recounted against the request, and
	 * expanded into dynamic facets. The flags run the filtered pass of a kind in its own facet's
	 * call, or in the other call when that kind's facet is absent. With both present, the V facet
	 * call handles V agents and the native call handles native agents. With only the V facet
	 * present, its call handles both.
	 */
	public void normalizeFacets(JsonQuery request, SearchResult<EndpointServer> result) {
		List<FieldFacet> agentsFacets = Arrays.asList(getAgentsFacet(result), getNativeAgentsFacets(result)); 
				for (FieldFacet agentsFacet : agentsFacets) {
					if (agentsFacet != null) {
					Map<String, Long> facetValues = queryEngineService.countGroupedByField(
						EndpointServer.class, request, agentsFacet.getName(), false);
					
					agentsFacet.setValues(new HashMap<>(facetValues));
					
					calculateDynamicFacets(request, result, agentsFacet,
							agentsFacet == agentsFacets.get(0) || agentsFacets.get(0) == null,
							agentsFacet == agentsFacets.get(1) || agentsFacets.get(1) == null);
				}
		}
	}
	
	private FieldFacet getAgentsFacet(SearchResult<EndpointServer> searchResult) {
		return getFieldFacet(searchResult, AGENT_FACET);
	}

	private FieldFacet getNativeAgentsFacets(SearchResult<EndpointServer> searchResult) {
		return getFieldFacet(searchResult, NATIVE_AGENT_FACET);
	}
	
	/**
	 * Uses the iterator's remove, so the result's facet collection must allow removal. Returns
	 * null when no facet has that name.
	 */
	private FieldFacet getFieldFacet(SearchResult<EndpointServer> searchResult, String agentFacet) {
		Iterator<FieldFacet> iter = searchResult.getFieldFacets().iterator();
		while (iter.hasNext()) {
			FieldFacet facet = iter.next();
			if (facet.getName().equals(agentFacet)) {
				iter.remove();
				return facet;
			}
		}
		
		return null;
	}
}
