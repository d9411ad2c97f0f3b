package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.searchdef.FieldSearchDef;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

/**
 * Builder for the query that counts the matching entities per value of one or more fields. Each
 * row holds the group field values in request order, then the count. Part of CriteriaBuilder
 * implementation.
 *
 * @param <RootEntity> - main entity class
 */
class GroupCriteriaBuilder<RootEntity> extends BaseCriteriaBuilder<RootEntity, Object> {

    private final CriteriaQuery<Tuple> parentQuery;
    private final Root<RootEntity> parentRoot;
    private final boolean skipGroupFieldInQuery;
    private List<String> groupFieldNames = Collections.emptyList();

    /**
     * With skipGroupFieldInQuery, the query's conditions on the group fields are left out, so the
     * counts cover every value of those fields.
     */
    GroupCriteriaBuilder(EntityManager em, Class<RootEntity> localRootClass, ModelSearchDef modelSearchDef,
                         boolean skipGroupFieldInQuery) {
        super(em, modelSearchDef);
        this.skipGroupFieldInQuery = skipGroupFieldInQuery;
        parentQuery = getData().getBuilder().createTupleQuery();
        parentRoot = parentQuery.from(localRootClass);
        Subquery<Object> subQuery = parentQuery.subquery(Object.class);
        setQueryAndRoot(localRootClass, subQuery);
        subQuery.select(getData().getLocalRoot().get("id")).distinct(true);
        parentQuery.where(getData().getBuilder().in(parentRoot.get("id")).value(subQuery));
    }

    public CriteriaQuery<Tuple> build(JsonNode jsonNode, List<JsonNode> subQueries, List<String> groupFieldNames) {
        this.groupFieldNames = groupFieldNames;
        parseAndApplyPredicates(jsonNode, subQueries);

        // Group joins are made on the outer root, with their own path cache.
        QueryBuilderData<RootEntity, RootEntity> localData = new QueryBuilderData<>();
        localData.setLocalRoot(parentRoot);
        localData.setEntityManager(getData().getEntityManager());
        localData.setBuilder(getData().getBuilder());

        List<Expression<?>> groupExpressions = new ArrayList<>(groupFieldNames.size());
        for (String groupFieldName : groupFieldNames) {
            FieldSearchDef fieldSearchDef = getLocalRootEntitySearchDef().get(groupFieldName);
            if (!(fieldSearchDef instanceof SimpleFieldSearchDef)) {
                throw new IllegalArgumentException(String.format("Unknown group field [%s]", groupFieldName));
            }
            String jpaFieldName = ((SimpleFieldSearchDef<?>) fieldSearchDef).getJpaFieldName();
            groupExpressions.add(localData.resolveFieldPath(parentRoot, jpaFieldName));
        }
        List<Selection<?>> selections = new ArrayList<>(groupExpressions);
        // An entity with several related rows of the same value is counted once in that group.
        selections.add(getData().getBuilder().countDistinct(parentRoot));
        parentQuery.multiselect(selections).groupBy(groupExpressions);
        return parentQuery;
    }

    @Override
    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
        return skipGroupFieldInQuery && groupFieldNames.contains(field.getKey());
    }
}
