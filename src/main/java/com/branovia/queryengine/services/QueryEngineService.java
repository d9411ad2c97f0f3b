/*
 * Declares the query-engine contract for running a JsonQuery against a JPA entity class. Callers
 * can get a full SearchResult, a TypedQuery over entities, a Long count query or value, a Tuple
 * query over named projections with a distinct flag, per-value counts grouped by one field, facet
 * lists, or Long ids. The entity class type parameter carries through to the typed results.
 * transformQuery returns nothing, so any change it makes lands on the JsonQuery passed in.
 */
package com.branovia.queryengine.services;

import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;
import java.util.Map;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

/**
 * The overloads with extra booleans add flags to the same calls. Grouped counts come back keyed by
 * a caller-chosen Comparable type T, with Long counts as the values.
 */
public interface QueryEngineService {
    <ENTITY_TYPE> SearchResult<ENTITY_TYPE> executeQuery(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery);

    <ENTITY_TYPE> SearchResult<ENTITY_TYPE> executeQuery(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery, boolean transform);

    <ENTITY_TYPE> SearchResult<ENTITY_TYPE> executeQuery(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery, boolean transform, boolean withoutSorting);

    <ENTITY_TYPE> TypedQuery<ENTITY_TYPE> toTypedQuery(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery);

    <ENTITY_TYPE> TypedQuery<ENTITY_TYPE> toTypedQuery(Class<ENTITY_TYPE> entityClass, Filter filter);

    <ENTITY_TYPE,T extends Comparable<T>> Map<T, Long> countGroupedByField(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery, String groupByFieldName, boolean skipGroupFieldInQuery);

    <ENTITY_TYPE, T extends Comparable<T>> Map<T, Long> countGroupedByField(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery, String groupByFieldName);

    <ENTITY_TYPE> TypedQuery<Long> countEntries(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery);

    <ENTITY_TYPE> TypedQuery<Tuple> toTypedQuery(Class<ENTITY_TYPE> entityClass, JsonQuery jsonQuery, boolean distinct, String... projections);

    <Entity> Long getCountOfEntities(Class<Entity> entityClass, JsonQuery jsonQuery);

    <Entity> List<FieldFacet> getFacetsToSearchResult(Class<Entity> entityClass, JsonQuery jsonQuery, boolean skipGroupFieldInQuery);

    <Entity> List<Long> executeQueryForIds(Class<Entity> entityClass, JsonQuery jsonQuery);

    <Entity> void transformQuery(Class<Entity> entityClass, JsonQuery jsonQuery);
}
