package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.FetchField;
import com.branovia.queryengine.entities.SortField;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builder for root query to main entity. Part of CriteriaBuilder implementation.
 *
 * @param <RootEntity> - main entity class
 */
class RootCriteriaBuilder<RootEntity> extends BaseCriteriaBuilder<RootEntity, Object> {

    private final CriteriaQuery<RootEntity> parentQuery;
    private final Root<RootEntity> parentRoot;

    /**
     * The outer query selects root entities whose id is in a distinct id sub-query. Predicates go
     * to the sub-query, so joins made while filtering cannot return the same root entity more than
     * once.
     */
    public RootCriteriaBuilder(EntityManager em, Class<RootEntity> localRootClass, ModelSearchDef modelSearchDef) {
        super(em, modelSearchDef);
        this.parentQuery = getData().getBuilder().createQuery(localRootClass);
        this.parentRoot = parentQuery.from(localRootClass);

        //create sub-query with the same type as root entity
        Subquery<Object> subQuery = parentQuery.subquery(Object.class);
        // Must run before getData().getLocalRoot() is used on the next line, because it makes the
        // sub-query the local query and root.
        setQueryAndRoot(localRootClass, subQuery);
        subQuery.select(getData().getLocalRoot().get("id")).distinct(true);
        //restrict queries to return only entities which id's are in sub-query
        parentQuery.where(getData().getBuilder().in(parentRoot.get("id")).value(subQuery));
    }

    /**
     * Builds top level query
     *
     * @param jsonNode - query represented in JSON as JsonNode object
     * @param subQueries - sub-queries represented in JSON as list JsonNode objects
     * @param sortFields - sorting fields represented by {@link SortField} objects list
     * @param fetchFields - fetch fields represented by {@link FetchField} objects list
     *
     * @return {@link CriteriaQuery} instance created from the passed query
     */
    public CriteriaQuery<RootEntity> build(JsonNode jsonNode, List<JsonNode> subQueries, List<SortField> sortFields, List<FetchField> fetchFields) {
        // add parameters from jsonNode to sub-query
        parseAndApplyPredicates(jsonNode, subQueries);

        // Sorting and fetching go on the outer query and root, not the filtering sub-query.
        if (CollectionUtils.isNotEmpty(sortFields)) {
            applySortFields(sortFields, parentQuery, parentRoot);
        }
        if (CollectionUtils.isNotEmpty(fetchFields)) {
            applyFetchFields(fetchFields, parentRoot);
        }

        return parentQuery;
    }

    @Override
    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
        // no skipping needed
        return false;
    }
}
