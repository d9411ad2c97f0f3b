/*
 * Runs JSON-described searches against JPA entities. Each entry point parses the filter's query
 * and sub-query strings into Jackson trees and hands them to a root, projection, group or count
 * criteria builder. The result is wrapped in a TypedQuery from the shared EntityManager, and every
 * builder also receives the same ModelSearchDef. The main executeQuery path first runs the
 * injected transformer, then fetches a page of entities and builds one group-count map per
 * requested facet. Its total comes either from a separate count query or from the first facet's
 * counts.
 */
package com.branovia.queryengine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.JsonQueryTransformer;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides main web-service level methods to execute {@link JsonQuery}
 */
@Service
public final class QueryEngineServiceImpl implements QueryEngineService {

    /**
     * Persistence context from which every criteria builder and TypedQuery in this class is
     * created.
     */
    @PersistenceContext
    private EntityManager em;
    
    /**
     * Passed unchanged to every criteria builder this class constructs.
     */
    @Autowired
    private ModelSearchDef modelSearchDef;

    /**
     * Parses the filter's query strings into JsonNode trees; parse failures surface as
     * IllegalArgumentException from toJsonTree.
     */
    @Autowired
    private ObjectMapper mapper;

    /**
     * Invoked on the JsonQuery before the execution paths in this class build any criteria query.
     */
    @Autowired
    private JsonQueryTransformer queryTransformer;


    @Override
    @Transactional(readOnly=true)
	public <Entity> SearchResult<Entity> executeQuery(Class<Entity> entityClass, JsonQuery jsonQuery) {
    	// Defaults mean group fields are skipped inside facet queries and the total always comes
    	// from a separate count query.
    	return executeQuery(entityClass, jsonQuery, true, false);
    }

    @Override
    @Transactional(readOnly=true)
	public <Entity> SearchResult<Entity> executeQuery(Class<Entity> entityClass, JsonQuery jsonQuery, boolean shouldSkipGroupFields) {
    	return executeQuery(entityClass, jsonQuery, shouldSkipGroupFields, false);
    }
    
    @Override
    @Transactional(readOnly=true)
	public <Entity> List<Long> executeQueryForIds(Class<Entity> entityClass, JsonQuery jsonQuery) {
    	// The transformer runs before the none() check, so that check sees the transformed query.
    	queryTransformer.transform(entityClass, jsonQuery);
        if (!JsonQuery.none().equals(jsonQuery) && jsonQuery.getLimit() != 0) {
            // Projects only the id column with distinct enabled; the query's offset and limit page
            // the resulting id list.
            TypedQuery<Tuple> typedQuery = toTypedQuery(entityClass, jsonQuery, true, "id");
            return typedQuery.getResultList().stream().map(tuple -> tuple.get(0, Long.class)).collect(Collectors.toList());
        }
        else {
        	// A query equal to JsonQuery.none(), or one with limit 0, yields an empty list without
        	// hitting the database.
        	return Collections.emptyList();
        }
    }
    
    @Override
	public <Entity> void transformQuery(Class<Entity> entityClass, JsonQuery jsonQuery) {
    	queryTransformer.transform(entityClass, jsonQuery);
	}

    @Override
    public <Entity> SearchResult<Entity> executeQuery(Class<Entity> entityClass, JsonQuery jsonQuery, boolean shouldSkipGroupFields, boolean skipCountIfHasGroups) {
    	transformQuery(entityClass, jsonQuery);
    	
        SearchResult<Entity> result = SearchResult.empty();
        if (!JsonQuery.none().equals(jsonQuery)) {
            List<Entity> resultList = Collections.emptyList();
            // A limit of 0 skips the entity fetch, but the total and the facets below are still
            // computed.
            if (jsonQuery.getLimit() != 0) {
                TypedQuery<Entity> typedQuery = toTypedQuery(entityClass, jsonQuery);
                resultList = typedQuery.getResultList();
            }
            // Facet group queries are built from the filter only, so offset and limit do not
            // narrow the facet counts.
            List<FieldFacet> fieldFacets = getFacetsToSearchResult(entityClass, jsonQuery, shouldSkipGroupFields);

            Long totalCount;
            if (skipCountIfHasGroups && !fieldFacets.isEmpty()) {
            	// Example: if the first facet's values are {"A"=3, "B"=5, null=2}, the total
            	// becomes 10 and no count query is issued.
            	Map<Object,Long> valuesMap = fieldFacets.get(0).getValues();
            	// total count is the sum of the first facet's group counts
            	totalCount = valuesMap.values().stream().mapToLong(l -> l).sum();
            } else {
        		// countEntries reads only the filter, so the count covers all matches regardless
        		// of offset, limit and sort fields.
        		JsonQuery jsonQueryForCount = new JsonQuery(jsonQuery.getFilter());
        		TypedQuery<Long> totalCountTypeQuery = countEntries(entityClass, jsonQueryForCount);
        		totalCount = totalCountTypeQuery.getSingleResult();
            }
            
            // Even with a limit of 0, the result carries an empty list together with the real
            // total and facets.
            result = new SearchResult<>(resultList, totalCount, fieldFacets);
        }

        return result;
    }


    @Override
    @Transactional(readOnly=true)
	public <Entity> TypedQuery<Entity> toTypedQuery(Class<Entity> entityClass, Filter filter) {
        // Only wraps the filter; unlike executeQuery, this path does not call the transformer.
        return toTypedQuery(entityClass, new JsonQuery(filter));
    }

    @Override
    @Transactional(readOnly=true)
	public <Entity> TypedQuery<Entity> toTypedQuery(Class<Entity> entityClass, JsonQuery jsonQuery) {
        CriteriaQuery<Entity> criteriaQuery = toCriteriaQuery(entityClass, jsonQuery);
        TypedQuery<Entity> typedQuery = em.createQuery(criteriaQuery);
        // Offsets and limits of zero or below leave the query unpaged, so a negative limit returns
        // every match.
        if (jsonQuery.getOffset() > 0) {
            typedQuery.setFirstResult(jsonQuery.getOffset());
        }
        if (jsonQuery.getLimit() > 0) {
            typedQuery.setMaxResults(jsonQuery.getLimit());
        }
        return typedQuery;
    }

    @Override
    @Transactional(readOnly=true)
	public <ENTITY_CLASS> TypedQuery<Tuple> toTypedQuery(Class<ENTITY_CLASS> entityClass, JsonQuery jsonQuery, boolean distinct, String... projections) {
        // A null or empty sub-query list becomes an empty node list rather than failing.
        JsonNode jsonNode = toJsonTree(jsonQuery.getFilter().getQuery());
        List<JsonNode> subQueries = toJsonTree(jsonQuery.getFilter().getSubQueries());
        ProjectionCriteriaBuilder<ENTITY_CLASS> builder = new ProjectionCriteriaBuilder<>(em, entityClass, modelSearchDef);
        // Each projection name becomes one tuple column in the given order; for example, passing
        // "id" yields single-column tuples read with tuple.get(0, Long.class).
        CriteriaQuery<Tuple> criteriaQuery = builder.build(jsonNode, subQueries, jsonQuery.getSortFields(), distinct, Arrays.asList(projections));

        TypedQuery<Tuple> typedQuery = em.createQuery(criteriaQuery);
        if (jsonQuery.getOffset() > 0) {
            typedQuery.setFirstResult(jsonQuery.getOffset());
        }
        if (jsonQuery.getLimit() > 0) {
            typedQuery.setMaxResults(jsonQuery.getLimit());
        }
        return typedQuery;
    }


    @Override
    @Transactional(readOnly=true)
	public <Entity, T extends Comparable<T>> Map<T, Long> countGroupedByField(Class<Entity> entityClass, JsonQuery jsonQuery, String groupFieldName, boolean skipGroupFieldInQuery) {
        JsonNode jsonNode = toJsonTree(jsonQuery.getFilter().getQuery());
        List<JsonNode> subQueries = toJsonTree(jsonQuery.getFilter().getSubQueries());
        GroupCriteriaBuilder<Entity> builder = new GroupCriteriaBuilder<>(em, entityClass, modelSearchDef, skipGroupFieldInQuery);
        // A comma-separated name such as "status,type" groups by both fields; the parts are not
        // trimmed, so spaces stay in the field names.
        CriteriaQuery<Tuple> groupQuery = builder.build(jsonNode, subQueries, Arrays.asList(groupFieldName.split(",")));

        // Group keys map to their row counts; the key shape depends on how many fields were
        // grouped.
        return toGroupsMap(groupQuery);
    }

    @Override
    @Transactional(readOnly=true)
    public <Entity, T extends Comparable<T>> Map<T,Long> countGroupedByField(Class<Entity> entityClass, JsonQuery jsonQuery, String groupFieldName) {
    	return countGroupedByField(entityClass, jsonQuery, groupFieldName, true);
    }
    
    
    @SuppressWarnings("unchecked")
	private <T extends Comparable<T>> Map<T, Long> toGroupsMap(CriteriaQuery<Tuple> groupQuery) {
        // Each row holds the grouping values followed by the count as its last column.
        List<Tuple> groupTuplesList = em.createQuery(groupQuery).getResultList();

        Map<T, Long> groupsMap = new HashMap<>();
        for (Tuple groupTuple : groupTuplesList) {
            Object[] row = groupTuple.toArray();
            T group;
            // With one grouping field the raw value becomes the key, so it may be null or any
            // comparable type.
            if (row.length == 2) {//single field grouping
                group = (T) row[0];
            }
            else {
                StringBuilder buffer;
                if (row[0] == null) {
                    buffer = new StringBuilder("null");
                }
                else {
                    // With several fields the key is a comma-joined string; for example, row ["A",
                    // null, 4L] gives key "A,null" mapped to 4.
                    buffer = new StringBuilder(row[0].toString());
                }
                //append the remaining grouping fields prepended by comma; the last column is the result of count(*)
                for (int i = 1; i < row.length - 1; i++) {
                    if (row[i] != null) {
                        buffer.append(",").append(row[i].toString());
                    }
                    else {
                        buffer.append(",").append("null");
                    }
                }
                group = (T) buffer.toString();
            }

            // If two rows produce the same key string, the later row's count overwrites the
            // earlier one.
            groupsMap.put(group, (Long) row[row.length - 1]);
        }
        return groupsMap;
    }

    @Override
    @Transactional(readOnly=true)
	public <Entity> TypedQuery<Long> countEntries(Class<Entity> entityClass, JsonQuery jsonQuery) {
        JsonNode jsonNode = toJsonTree(jsonQuery.getFilter().getQuery());
        List<JsonNode> subQueries = toJsonTree(jsonQuery.getFilter().getSubQueries());
    	CountCriteriaBuilder<Entity> builder = new CountCriteriaBuilder<>(em, entityClass, modelSearchDef);
        CriteriaQuery<Long> countQuery = builder.build(jsonNode, subQueries);
        return em.createQuery(countQuery);
    }

    @Override
    @Transactional(readOnly=true)
    public <Entity> Long getCountOfEntities(Class<Entity> entityClass, JsonQuery jsonQuery) {
        // Runs the count query immediately; the count builder's query is expected to return
        // exactly one row.
        return countEntries(entityClass, jsonQuery).getSingleResult();
    }

    private List<JsonNode> toJsonTree(List<String> jsonQueries) {
        List<JsonNode> result = new ArrayList<>();
        // Null and empty lists both produce an empty result.
        if (!CollectionUtils.isEmpty(jsonQueries)) {
            for (String jsonQuery : jsonQueries) {
                result.add(toJsonTree(jsonQuery));
            }
        }
        return result;
    }


	private JsonNode toJsonTree(String jsonQuery) {
        try {
            return mapper.readTree(jsonQuery);
        }
        catch (JsonProcessingException e) {
            // The message includes the full offending JSON string, and the cause keeps Jackson's
            // parse location.
            throw new IllegalArgumentException("JSON query is invalid: " + jsonQuery, e);
        }
    }

    private <Entity> CriteriaQuery<Entity> toCriteriaQuery(Class<Entity> entityClass, JsonQuery jsonQuery) {
        JsonNode jsonNode = toJsonTree(jsonQuery.getFilter().getQuery());
        List<JsonNode> subQueries = toJsonTree(jsonQuery.getFilter().getSubQueries());
        RootCriteriaBuilder<Entity> builder = new RootCriteriaBuilder<>(em, entityClass, modelSearchDef);
        // Unlike the projection path, this builder also applies fetch fields to the root query.
        return builder.build(jsonNode, subQueries, jsonQuery.getSortFields(), jsonQuery.getFetchFields());
    }

    @Override
    @Transactional(readOnly=true)
    public <Entity> List<FieldFacet> getFacetsToSearchResult(Class<Entity> entityClass, JsonQuery jsonQuery, boolean skipGroupFieldInQuery) {
        // Without requested facets, no group queries run and an empty immutable list is returned.
        if (!jsonQuery.getFacets().isEmpty()) {
            List<FieldFacet> fieldFacets = new ArrayList<>(jsonQuery.getFacets().size());

            for (String requestedFacetName : jsonQuery.getFacets()) {
        		// Each facet runs its own group query over the full filter. The
        		// skipGroupFieldInQuery flag is passed on unchanged.
        		Map<? extends Comparable, Long> facets = countGroupedByField(entityClass, jsonQuery, requestedFacetName, skipGroupFieldInQuery);
        		// Copying into a Map<Object, Long> lets the wildcard-typed group map fit
        		// FieldFacet; HashMap keeps no ordering of the values.
        		Map<Object, Long> facetsToReturn = new HashMap<>(facets.size());
                FieldFacet fieldFacet = new FieldFacet();

                fieldFacet.setName(requestedFacetName);
                facetsToReturn.putAll(facets);
                fieldFacet.setValues(facetsToReturn);
                // Facets are added in the order requested, so the first requested facet is the one
                // executeQuery may sum for its total.
                fieldFacets.add(fieldFacet);
            }
            return fieldFacets;
        }
        return Collections.emptyList();
    }


}
