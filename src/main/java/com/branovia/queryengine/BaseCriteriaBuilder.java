package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.FetchField;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.queryengine.searchdef.FieldSearchDef;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;
import com.branovia.queryengine.searchdef.SubQueryFieldSearchDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections.CollectionUtils;

/**
 * Common part of the criteria builders: turns a Mongo-style JSON query into the predicates of the
 * local (sub-)query, and applies sorting and fetching to an outer query.
 *
 * @param <RootEntity> - entity class of the local query's root
 * @param <ResultClass> - result type of the local query
 */
abstract class BaseCriteriaBuilder<RootEntity, ResultClass> {

    private final QueryBuilderData<RootEntity, ResultClass> data = new QueryBuilderData<>();

    protected BaseCriteriaBuilder(EntityManager entityManager, ModelSearchDef modelSearchDef) {
        data.setEntityManager(entityManager);
        data.setBuilder(entityManager.getCriteriaBuilder());
        data.setModelSearchDef(modelSearchDef);
    }

    protected QueryBuilderData<RootEntity, ResultClass> getData() {
        return data;
    }

    /**
     * Makes the given sub-query the local query, rooted at the given entity class. Predicates go
     * to this query.
     */
    protected void setQueryAndRoot(Class<RootEntity> localRootClass, Subquery<ResultClass> localQuery) {
        data.setLocalQuery(localQuery);
        data.setLocalRootClass(localRootClass);
        data.setLocalRoot(localQuery.from(localRootClass));
        EntitySearchDef entitySearchDef = data.getModelSearchDef().get(localRootClass.getName());
        // An entity without a search definition has no searchable field.
        data.setLocalRootSearchDef(entitySearchDef != null ? entitySearchDef : new EntitySearchDef());
    }

    protected EntitySearchDef getLocalRootEntitySearchDef() {
        return data.getLocalRootSearchDef();
    }

    /**
     * Tells whether the predicate of a field of the query is left out.
     */
    protected abstract boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field);

    /**
     * Sets the where clause of the local query: the query's predicate and, for each sub-query, the
     * condition that the root's id is among the ids that sub-query matches.
     */
    protected void parseAndApplyPredicates(JsonNode jsonNode, List<JsonNode> subQueries) {
        List<Predicate> predicates = new ArrayList<>();
        if (jsonNode != null) {
            predicates.add(buildQueryPredicate(jsonNode));
        }
        if (subQueries != null) {
            for (JsonNode subQuery : subQueries) {
                predicates.add(buildFilterSubQueryPredicate(subQuery));
            }
        }
        data.getLocalQuery().where(predicates.toArray(new Predicate[0]));
    }

    /**
     * An object's fields are ANDed; "$and" and "$or" take an array of such objects.
     */
    private Predicate buildQueryPredicate(JsonNode queryNode) {
        if (!queryNode.isObject()) {
            throw new IllegalArgumentException("JSON query must be an object: " + queryNode);
        }
        CriteriaBuilder builder = data.getBuilder();
        List<Predicate> predicates = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> fields = queryNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (shouldSkipPredicateForField(field)) {
                continue;
            }
            switch (field.getKey()) {
                case "$and":
                    predicates.add(builder.and(buildQueryPredicates(field.getValue())));
                    break;
                case "$or":
                    predicates.add(builder.or(buildQueryPredicates(field.getValue())));
                    break;
                default:
                    if (field.getKey().startsWith("$")) {
                        throw new IllegalArgumentException("Unsupported operator: " + field.getKey());
                    }
                    predicates.add(buildFieldPredicate(field.getKey(), field.getValue()));
            }
        }
        if (predicates.size() == 1) {
            return predicates.get(0);
        }
        return builder.and(predicates.toArray(new Predicate[0]));
    }

    private Predicate[] buildQueryPredicates(JsonNode arrayNode) {
        if (!arrayNode.isArray()) {
            throw new IllegalArgumentException("Rvalue of \"$and\" and \"$or\" must be an array: " + arrayNode);
        }
        List<Predicate> predicates = new ArrayList<>();
        for (JsonNode element : arrayNode) {
            predicates.add(buildQueryPredicate(element));
        }
        return predicates.toArray(new Predicate[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Predicate buildFieldPredicate(String fieldName, JsonNode rvalueNode) {
        FieldSearchDef fieldSearchDef = getLocalRootEntitySearchDef().get(fieldName);
        if (fieldSearchDef instanceof SimpleFieldSearchDef) {
            return new MongoStyleLiteralPredicateBuilder((SimpleFieldSearchDef<?>) fieldSearchDef, data).build(rvalueNode);
        }
        if (fieldSearchDef instanceof SubQueryFieldSearchDef) {
            return buildSubQueryFieldPredicate((SubQueryFieldSearchDef) fieldSearchDef, rvalueNode);
        }
        throw new IllegalArgumentException(String.format("Unknown field [%s]", fieldName));
    }

    /**
     * The rvalue is a query on the sub-entity, optionally wrapped in "$eq" or "$in" (the root has a
     * matching sub-entity) or "$ne" or "$nin" (it has none).
     */
    private <SubEntity, ParentId extends Comparable<ParentId>> Predicate buildSubQueryFieldPredicate(
            SubQueryFieldSearchDef<?, SubEntity, ParentId> fieldSearchDef, JsonNode rvalueNode) {
        JsonNode subQueryNode = rvalueNode;
        boolean negate = false;
        Iterator<String> fieldNames = rvalueNode.fieldNames();
        if (fieldNames.hasNext()) {
            String firstFieldName = fieldNames.next();
            if ("$eq".equals(firstFieldName) || "$ne".equals(firstFieldName) || "$in".equals(firstFieldName) || "$nin".equals(firstFieldName)) {
                subQueryNode = rvalueNode.get(firstFieldName);
                negate = "$ne".equals(firstFieldName) || "$nin".equals(firstFieldName);
            } else if (firstFieldName.startsWith("$")) {
                throw new IllegalArgumentException("Unsupported operator: " + firstFieldName);
            }
        }
        Subquery<ParentId> subquery = data.getLocalQuery().subquery(fieldSearchDef.getMainEntityIdClass());
        new SubQueryCriteriaBuilder<>(subquery, fieldSearchDef, data.getEntityManager(), data.getModelSearchDef())
                .build(subQueryNode, Collections.emptyList());
        Predicate inPredicate = data.getBuilder().in(data.getLocalRoot().get(fieldSearchDef.getMainEntityIdFieldName()))
                .value(subquery);
        return negate ? data.getBuilder().not(inPredicate) : inPredicate;
    }

    /**
     * A sub-query of the filter is a query on the same entity; it is met by the roots whose id is
     * among the distinct ids it matches.
     */
    private Predicate buildFilterSubQueryPredicate(JsonNode subQueryNode) {
        Subquery<Object> subquery = data.getLocalQuery().subquery(Object.class);
        BaseCriteriaBuilder<RootEntity, Object> subQueryBuilder =
                new BaseCriteriaBuilder<RootEntity, Object>(data.getEntityManager(), data.getModelSearchDef()) {
                    @Override
                    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
                        return BaseCriteriaBuilder.this.shouldSkipPredicateForField(field);
                    }
                };
        subQueryBuilder.setQueryAndRoot(data.getLocalRootClass(), subquery);
        subquery.select(subQueryBuilder.getData().getLocalRoot().get("id")).distinct(true);
        subQueryBuilder.parseAndApplyPredicates(subQueryNode, Collections.emptyList());
        return data.getBuilder().in(data.getLocalRoot().get("id")).value(subquery);
    }

    /**
     * Orders the given query by the sort fields, in list order, resolved on the given root.
     */
    protected void applySortFields(List<SortField> sortFields, CriteriaQuery<?> query, Root<RootEntity> root) {
        if (CollectionUtils.isEmpty(sortFields)) {
            return;
        }
        CriteriaBuilder builder = data.getBuilder();
        // Sort joins are made on the given root, with their own path cache.
        QueryBuilderData<RootEntity, RootEntity> localData = new QueryBuilderData<>();
        localData.setLocalRoot(root);
        localData.setEntityManager(data.getEntityManager());
        localData.setBuilder(builder);

        List<Order> orders = new ArrayList<>(sortFields.size());
        for (SortField sortField : sortFields) {
            FieldSearchDef fieldSearchDef = getLocalRootEntitySearchDef().get(sortField.getFieldName());
            if (!(fieldSearchDef instanceof SimpleFieldSearchDef)) {
                throw new IllegalArgumentException(String.format("Unknown sort field [%s]", sortField.getFieldName()));
            }
            String jpaFieldName = ((SimpleFieldSearchDef<?>) fieldSearchDef).getJpaFieldName();
            boolean isDesc = sortField.getDirection() == SortDirection.DESCENDING;
            Expression<?> fieldExpr = localData.resolveFieldPath(root, jpaFieldName);
            Expression<?> caseExpression = SpecialCaseBuilder.createSpecialExpression(builder, fieldExpr, jpaFieldName,
                    localData, isDesc);
            if (caseExpression != null) {
                fieldExpr = caseExpression;
            }
            orders.add(isDesc ? builder.desc(fieldExpr) : builder.asc(fieldExpr));
        }
        query.orderBy(orders);
    }

    /**
     * Fetches the given relations of the root together with it.
     */
    protected void applyFetchFields(List<FetchField> fetchFields, Root<RootEntity> root) {
        for (FetchField fetchField : fetchFields) {
            root.fetch(fetchField.getFieldName(), fetchField.getJoinType());
        }
    }
}
