package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.searchdef.SubQueryFieldSearchDef;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Subquery;

/**
 * Builder for sub-queries. Part of CriteriaBuilder implementation.
 *
 * @param <SubQueryRootEntity> - entity class for sub-query
 * @param <ParentId> - identifier of entity for which sub-query is created
 */
class SubQueryCriteriaBuilder<SubQueryRootEntity, ParentId extends Comparable<ParentId>>
        extends BaseCriteriaBuilder<SubQueryRootEntity, ParentId> {

    private final SubQueryFieldSearchDef<?, SubQueryRootEntity, ParentId> joinFieldSearchDef;

    /**
     * The sub-query's root is the sub-entity class, while its result type is the parent id.
     */
    SubQueryCriteriaBuilder(Subquery<ParentId> subquery,
                            SubQueryFieldSearchDef<?, SubQueryRootEntity, ParentId> joinFieldSearchDef,
                            EntityManager entityManager,
                            ModelSearchDef modelSearchDef) {
        super(entityManager, modelSearchDef);
        this.joinFieldSearchDef = joinFieldSearchDef;
        setQueryAndRoot(joinFieldSearchDef.getSubEntityClass(), subquery);
    }

    @SuppressWarnings("unchecked")
    private Subquery<ParentId> getSubQuery() {
        // The cast holds because the constructor registers a Subquery<ParentId> as the local
        // query.
        return (Subquery<ParentId>) getData().getLocalQuery();
    }

    /**
     * Builds sub-query
     *
     * @param subqueryJsonNode - query represented in JSON as JsonNode object
     * @param subQueries - sub-queries of current sub-query represented in JSON as list JsonNode objects
     *
     * @return {@link Subquery} instance created from the passed query
     */
    public Subquery<ParentId> build(JsonNode subqueryJsonNode, List<JsonNode> subQueries) {
        // This path follows the sub-entity's many-to-one link to the parent's id. The parent query
        // can then test its id with IN against this sub-query.
        Path<?> mainEntityIdPathAsObject = getData().getLocalRoot()
                .get(joinFieldSearchDef.getManyToOneFieldName())
                .get(joinFieldSearchDef.getMainEntityIdFieldName());	//root.joinField.mainEntityIdField

        @SuppressWarnings("unchecked")
        Path<ParentId> mainEntityIdPathFromSubEntity = (Path<ParentId>) mainEntityIdPathAsObject;

        // Distinct keeps one row per parent id, even when many sub-entities of the same parent
        // match.
        getSubQuery().select(mainEntityIdPathFromSubEntity).distinct(true);
        parseAndApplyPredicates(subqueryJsonNode, subQueries);

        return getSubQuery();
    }

    @Override
    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
        // no skipping is needed here
        return false;
    }

}
