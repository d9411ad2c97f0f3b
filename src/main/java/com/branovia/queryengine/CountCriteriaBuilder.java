package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Builder for the query that counts the entities matching a query. Part of CriteriaBuilder
 * implementation.
 *
 * @param <RootEntity> - main entity class
 */
class CountCriteriaBuilder<RootEntity> extends BaseCriteriaBuilder<RootEntity, Object> {

    private final CriteriaQuery<Long> parentQuery;

    /**
     * Counts the root entities whose id is in a distinct id sub-query holding the predicates, so
     * joins made while filtering cannot count an entity twice.
     */
    CountCriteriaBuilder(EntityManager em, Class<RootEntity> localRootClass, ModelSearchDef modelSearchDef) {
        super(em, modelSearchDef);
        parentQuery = getData().getBuilder().createQuery(Long.class);
        Root<RootEntity> parentRoot = parentQuery.from(localRootClass);
        Subquery<Object> subQuery = parentQuery.subquery(Object.class);
        setQueryAndRoot(localRootClass, subQuery);
        subQuery.select(getData().getLocalRoot().get("id")).distinct(true);
        parentQuery.select(getData().getBuilder().count(parentRoot))
                .where(getData().getBuilder().in(parentRoot.get("id")).value(subQuery));
    }

    public CriteriaQuery<Long> build(JsonNode jsonNode, List<JsonNode> subQueries) {
        parseAndApplyPredicates(jsonNode, subQueries);
        return parentQuery;
    }

    @Override
    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
        return false;
    }
}
