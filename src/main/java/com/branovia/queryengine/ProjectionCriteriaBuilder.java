/*
 * Builds a tuple query that returns chosen fields of the root entities that match a filter.
 * Filtering happens in a subquery that selects distinct ids of the local root. The outer query
 * keeps rows whose id is in that subquery, so each matching entity appears once, however many
 * joined rows satisfied the filter. build applies projections, then predicates, then sorting;
 * projections and sort fields use the outer root.
 */
package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.SortField;
import com.branovia.queryengine.searchdef.FieldSearchDef;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang.Validate;

class ProjectionCriteriaBuilder<RootEntity>
        extends BaseCriteriaBuilder<RootEntity, Long> {

    private final CriteriaQuery<Tuple> parentQuery;
    private final Root<RootEntity> parentRoot;

    public ProjectionCriteriaBuilder(EntityManager em,  Class<RootEntity> localRootClass,
                                ModelSearchDef modelSearchDef) {
        super(em, modelSearchDef);
        // The outer query and its root come first. The subquery is then passed to setQueryAndRoot,
        // and the select after it reads getData().getLocalRoot(), which at that point is the
        // subquery's root.
        parentQuery = getData().getBuilder().createTupleQuery();
        parentRoot = parentQuery.from(localRootClass);
        Subquery<Long> subQuery = parentQuery.subquery(Long.class);

        setQueryAndRoot(localRootClass, subQuery);

        subQuery.select(getData().getLocalRoot().get("id")).distinct(true);
        parentQuery.where(getData().getBuilder().in(parentRoot.get("id")).value(subQuery));
     }

    public CriteriaQuery<Tuple> build(JsonNode jsonNode, List<JsonNode> subQueries, List<SortField> sortFields,
                                        boolean distinct, List<String> projections) {
        applyProjections(projections, distinct);
        parseAndApplyPredicates(jsonNode, subQueries);
        applySortFields(sortFields, parentQuery, parentRoot);
        return parentQuery;
    }


    private void applyProjections(List<String> projections, boolean distinct) {

        Validate.notEmpty(projections, "Projections list is null or empty");
        Validate.noNullElements(projections, "Projections list contains NULL values: " + projections);

        // A separate QueryBuilderData rooted at the outer root has its own path cache, so
        // projection paths and joins are made on the outer query and never reuse paths cached for
        // the subquery's root.
        QueryBuilderData<RootEntity, RootEntity> localData = new QueryBuilderData<>();
        localData.setLocalRoot(parentRoot);
        localData.setEntityManager(getData().getEntityManager());

        List<Selection<?>> selectionList = new ArrayList<>(projections.size());
        EntitySearchDef entitySearchDef = getLocalRootEntitySearchDef();

        // Selections are added in list order, so tuple element i matches projections[i]. An
        // unknown name throws IllegalArgumentException, and a definition that is not a
        // SimpleFieldSearchDef fails the cast.
        for (String projection: projections) {
            FieldSearchDef rawSortFieldSearchDef = entitySearchDef.get(projection);
            Validate.notNull(rawSortFieldSearchDef, String.format("Unknown projection field [%s]", projection));
            SimpleFieldSearchDef<?> sortFieldSearchDef = (SimpleFieldSearchDef<?>) rawSortFieldSearchDef;

            String jpaFieldName = sortFieldSearchDef.getJpaFieldName();
            Expression<?> fieldExpr = localData.resolveFieldPath(localData.getLocalRoot(), jpaFieldName);

            // A non-null special-case expression replaces the plain path in the selection.
            Expression<?> caseExpression = SpecialCaseBuilder.createSpecialExpression(getData().getBuilder(),
                        fieldExpr, jpaFieldName, localData, false);
            if (caseExpression != null) {
                fieldExpr = caseExpression;
            }
            selectionList.add(fieldExpr);
        }
        parentQuery.multiselect(selectionList).distinct(distinct);
    }

    /**
     * This builder never asks for a field's predicate to be skipped.
     */
    @Override
    protected boolean shouldSkipPredicateForField(Map.Entry<String, JsonNode> field) {
        return false;
    }
}
