/*
 * Turns the JSON right-hand side of one simple-field filter into a JPA Criteria predicate. The
 * field's path is resolved through the shared QueryBuilderData, and its values are converted by
 * the field's SimpleFieldSearchDef. A bare literal becomes an equality and a JSON null becomes a
 * null check. A JSON object is read as operator keys such as $lt or $in; each key builds one
 * predicate, and all of them are combined with AND. With NullValueStrategy.ENTITY, "is null" is
 * tested on the first related object in the dotted path, found by reflection on the local root
 * class, instead of on the leaf column.
 */
package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

class MongoStyleLiteralPredicateBuilder<FieldType extends Comparable<FieldType>> implements MongoStylePredicateBuilder {

    private final SimpleFieldSearchDef<FieldType> fieldSearchDef;
    private final QueryBuilderData<?, ?>  jpaData;

    /**
     * The definition is cast unchecked to FieldType, so the caller must pair it with the type that
     * asLiteral returns; jpaData supplies the CriteriaBuilder, the root and the path cache for
     * every predicate built here.
     */
    MongoStyleLiteralPredicateBuilder(SimpleFieldSearchDef<?> fieldSearchDef, QueryBuilderData<?, ?> jpaData) {
        this.fieldSearchDef = (SimpleFieldSearchDef<FieldType>) fieldSearchDef;
        this.jpaData = jpaData;
    }

    @Override
    public Predicate build(JsonNode rvalueNode) {
        // The path is resolved once before branching, so the equality form and the operator form
        // compare against the same expression and reuse any join cached in jpaData.
        Expression<FieldType> lvalue = getLvalue();
        // The field apparently has "equals" predicate. Build it.
        if (fieldSearchDef.isLiteral(rvalueNode)) {
            FieldType rvalueLiteral = fieldSearchDef.asLiteral(rvalueNode);
            return jpaData.getBuilder().equal(lvalue, rvalueLiteral);
        }
        // This is a predicate that has at least one boolean operator
        return buildOperatorPredicate(jpaData.getBuilder(), rvalueNode, lvalue);
    }

    private Expression<FieldType> getLvalue() {
        String jpaFieldName = fieldSearchDef.getJpaFieldName();
        return jpaData.resolveFieldPath(jpaData.getLocalRoot(), jpaFieldName);
    }

    /**
     * Object keys are read in JSON order and each must be a known operator; e.g. {"$gte": 5,
     * "$lt": 10} yields a >= and a < predicate joined with AND. An empty object collects nothing
     * and reaches builder.and() with no arguments, which JPA defines as an always-true
     * conjunction.
     */
    private Predicate buildOperatorPredicate(CriteriaBuilder builder, JsonNode rvalueNode,
                                             Expression<FieldType> lvalue) {

        // Special case for "null" value
        if (rvalueNode.isNull()) {
            return buildNullPredicate(builder, lvalue);
        }

        List<Predicate> predicatesCollector = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> fieldEntries  = rvalueNode.fields();
        while (fieldEntries.hasNext()) {
            Map.Entry<String, JsonNode> fieldEntry = fieldEntries.next();
            switch (fieldEntry.getKey()) {
                case "$like":
                    predicatesCollector.add(buildLikePredicate(builder, lvalue,
                            fieldEntry.getValue(), true));
                    break;
                case "$like_nocase":
                    predicatesCollector.add(buildLikePredicate(builder, lvalue,
                            fieldEntry.getValue(), false));
                    break;
                // Both starts-with operators pass caseSensitive=false, so the field and the prefix
                // are compared lowercased.
                case "$starts_with":
                    predicatesCollector.add(buildStartWithPredicate(builder, lvalue,
                            fieldEntry.getValue(), false));
                    break;
                case "$not_starts_with":
                    predicatesCollector.add(buildNotStartWithPredicate(builder, lvalue,
                            fieldEntry.getValue(), false));
                    break;
                case "$not_like":
                    predicatesCollector.add(buildNotLikePredicate(builder, lvalue,
                            fieldEntry.getValue(), true));
                    break;
                case "$not_like_nocase":
                    predicatesCollector.add(buildNotLikePredicate(builder, lvalue,
                            fieldEntry.getValue(), false));
                    break;
                case "$lt":
                    predicatesCollector.add(builder.lessThan(lvalue,
                            fieldSearchDef.asLiteral(fieldEntry.getValue())));
                    break;
                case "$lte":
                    predicatesCollector.add(builder.lessThanOrEqualTo(lvalue,
                            fieldSearchDef.asLiteral(fieldEntry.getValue())));
                    break;
                case "$gt":
                    predicatesCollector.add(builder.greaterThan(lvalue,
                            fieldSearchDef.asLiteral(fieldEntry.getValue())));
                    break;
                case "$gte":
                    predicatesCollector.add(builder.greaterThanOrEqualTo(lvalue,
                            fieldSearchDef.asLiteral(fieldEntry.getValue())));
                    break;
                case "$ne":
                    predicatesCollector.add(buildNotEqualsPredicate(builder, lvalue,fieldEntry.getValue()));
                    break;
                case "$eq":
                    predicatesCollector.add(buildEqualsPredicate(builder, lvalue, fieldEntry.getValue()));
                    break;
                case "$eq_nocase":
                    predicatesCollector.add(buildEqualsIgnoreCasePredicate(builder, lvalue,
                            fieldEntry.getValue()));
                    break;
                // SQL IN never matches NULL, so when the array holds a JSON null a null check is
                // OR'ed in; otherwise a plain IN is built from the converted literals.
                case "$in":
                    if (containsNull(fieldEntry.getValue())) {
                        predicatesCollector.add(createIsNullOrInPredicate(builder, fieldEntry.getValue(), lvalue));
                    } else {
                        predicatesCollector.add(lvalue.in(toLiteralsList(fieldEntry.getValue())));
                    }
                    break;
                // Mirrors $in: with a null element the field must also be non-null, combined by
                // AND with NOT IN.
                case "$nin":
                    if (containsNull(fieldEntry.getValue())) {
                        predicatesCollector.add(createIsNotNullAndInPredicate(builder, fieldEntry.getValue(), lvalue));
                    } else {
                        predicatesCollector.add(builder.not(lvalue.in(toLiteralsList(fieldEntry.getValue()))));
                    }
                    break;
                // The field is rendered as text by the database function to_char with a fixed
                // format literal, then matched case-insensitively as a contains pattern.
                case "$cast_str_like_nocase":
                    predicatesCollector.add(buildLikePredicate(builder,
                            builder.function("to_char", String.class, lvalue, builder.literal("FM999999999999999999") ),
                            fieldEntry.getValue(), false));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported operator: " + fieldEntry.getKey());
            }
        }

        // A single predicate is returned as is rather than wrapped in a one-element AND.
        if (predicatesCollector.size() == 1) {
            return predicatesCollector.get(0);
        }

        // We have more than 1 predicate. Compose the output predicate with "and" condition.
        return builder.and(predicatesCollector.toArray(new Predicate[0]));
    }

    /**
     * A null operand means "has a value" and becomes IS NOT NULL, because SQL <> against NULL is
     * never true; the leaf path is tested whatever the NullValueStrategy.
     */
    private Predicate buildNotEqualsPredicate(CriteriaBuilder builder, Expression<FieldType> lvalue, JsonNode rValue) {
        return rValue.isNull() ? builder.isNotNull(lvalue) : builder.notEqual(lvalue, fieldSearchDef.asLiteral(rValue));
    }

    /**
     * A null operand goes through buildNullPredicate, so it follows the field's NullValueStrategy
     * just as a bare null does.
     */
    private Predicate buildEqualsPredicate(CriteriaBuilder builder, Expression<FieldType> lvalue, JsonNode rValue) {
        return rValue.isNull() ? buildNullPredicate(builder, lvalue) : builder.equal(lvalue, fieldSearchDef.asLiteral(rValue));
    }

    private Predicate buildEqualsIgnoreCasePredicate(CriteriaBuilder builder, Expression<FieldType> lValue, JsonNode rValue) {
        Expression<String>  expression;
        // Non-string fields are cast to string in the query so that lower() applies; the operand
        // is read with asText, so the JSON number 42 is compared as "42".
        if (!String.class.equals(lValue.getJavaType())) {
            expression = lValue.as(String.class);
        } else {
            expression = (Expression<String>) lValue;
        }

        return builder.equal(builder.lower(expression), builder.literal(rValue.asText().toLowerCase()));
    }

    /**
     * With ENTITY, null means the related object is absent: for "address.city" it tests
     * root.address, not address.city. Every other strategy tests the leaf path itself.
     */
    private Predicate buildNullPredicate(CriteriaBuilder builder, Expression<FieldType> lvalue) {
        if (fieldSearchDef.getNullValueStrategy() == NullValueStrategy.ENTITY) {

            return buildNotExistsPredicate();
        } else {
           return builder.isNull(lvalue);
        }
    }

    /**
     * Non-text operands are rejected before the cast. For case-insensitive matching, both the
     * column (via lower) and the pattern are lowercased, so "Ab" matches "xaBy".
     */
    private Predicate buildLikePredicate(CriteriaBuilder builder, Expression<?> _lvalue, JsonNode rvalueNode,
                                           boolean caseSensitive) {
        if (!rvalueNode.isTextual()) {
            throw new IllegalArgumentException("Rvalue of \"like\" search must be a string");
        }
        Expression<String> lvalue = (Expression<String>) _lvalue;
        String likePattern = buildContainsPattern(rvalueNode.asText());
        if (!caseSensitive) {
            lvalue = builder.lower(lvalue);
            likePattern = likePattern.toLowerCase();
        }
        return builder.like(lvalue, builder.literal(likePattern));
    }

    private Predicate buildStartWithPredicate(CriteriaBuilder builder, Expression<?> _lvalue, JsonNode rvalueNode,
                                              boolean caseSensitive) {
        if (!rvalueNode.isTextual()) {
            throw new IllegalArgumentException("Rvalue of \"like\" search must be a string");
        }
        Expression<String> lvalue = (Expression<String>) _lvalue;
        String likePattern = buildStartWithPattern(rvalueNode.asText());
        if (!caseSensitive) {
            lvalue = builder.lower(lvalue);
            likePattern = likePattern.toLowerCase();
        }
        return builder.like(lvalue, builder.literal(likePattern));
    }

    private Predicate buildNotStartWithPredicate(CriteriaBuilder builder, Expression<?> _lvalue, JsonNode rvalueNode,
                                              boolean caseSensitive) {
        if (!rvalueNode.isTextual()) {
            throw new IllegalArgumentException("Rvalue of \"like\" search must be a string");
        }
        Expression<String> lvalue = (Expression<String>) _lvalue;
        String likePattern = buildStartWithPattern(rvalueNode.asText());
        if (!caseSensitive) {
            lvalue = builder.lower(lvalue);
            likePattern = likePattern.toLowerCase();
        }
        return builder.notLike(lvalue, builder.literal(likePattern));
    }

    private Predicate buildNotLikePredicate(CriteriaBuilder builder, Expression<FieldType> _lvalue, JsonNode rvalueNode,
                                           boolean caseSensitive) {
        if (!rvalueNode.isTextual()) {
            throw new IllegalArgumentException("Rvalue of \"not_like\" search must be a string");
        }
        Expression<String> lvalue = (Expression<String>) _lvalue;
        String likePattern = buildContainsPattern(rvalueNode.asText());
        if (!caseSensitive) {
            lvalue = builder.lower(lvalue);
            likePattern = likePattern.toLowerCase();
        }
        return builder.notLike(lvalue, builder.literal(likePattern));
    }

    /**
     * Prefixes % and _ with a backslash so that they match literally, then adds wildcards on both
     * sides: "50%_off" becomes "%50\%\_off%".
     */
    private String buildContainsPattern(String text) {
        return "%" + text.replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /**
     * Uses the same escaping, but the wildcard goes only at the end, so "ab_" becomes "ab\_%" and
     * matches values that begin with "ab_".
     */
    private String buildStartWithPattern(String text) {
        return text.replace("%", "\\%").replace("_", "\\_") + "%";
    }


    /**
     * Elements whose asLiteral result is null are dropped, so the IN list holds only non-null
     * values; the callers handle nulls with their own null checks.
     */
    private List<FieldType> toLiteralsList(JsonNode rvalueNode) {
        List<FieldType> rvalues = new ArrayList<>();

        Iterator<JsonNode> elementsIter = rvalueNode.elements();
        while (elementsIter.hasNext()) {
            JsonNode jsonElement = elementsIter.next();
            FieldType elementLiteralValue = fieldSearchDef.asLiteral(jsonElement);
            if (elementLiteralValue != null) {
                rvalues.add(elementLiteralValue);
            }
        }
        return rvalues;
    }

    private boolean containsNull(JsonNode values) {
        Iterator<JsonNode> elementsIter = values.elements();
        while (elementsIter.hasNext()) {
            JsonNode jsonElement = elementsIter.next();
            if (jsonElement.isNull()) {
                return true;
            }
        }
        return false;
    }

    /**
     * e.g. [1, null] gives "field IN (1) OR <null check>", where the null check follows the
     * field's NullValueStrategy.
     */
    private Predicate createIsNullOrInPredicate(CriteriaBuilder builder, JsonNode rvalueNode,
                                                Expression<FieldType> lvalue) {
        Predicate nullPredicate = buildNullPredicate(builder, lvalue);

        // An array holding only null would leave the $in list empty; the null check alone is used then
        if (containsNull(rvalueNode) && rvalueNode.size() == 1) {
            return nullPredicate;
         }
        Predicate inPredicate = lvalue.in(toLiteralsList(rvalueNode));
        return builder.or(inPredicate, nullPredicate);
    }

    /**
     * e.g. [1, null] gives "field IS NOT NULL AND NOT (field IN (1))"; here the null test is
     * always made on the leaf path.
     */
    private Predicate createIsNotNullAndInPredicate(CriteriaBuilder builder, JsonNode rvalueNode,
                                                Expression<FieldType> lvalue) {
        Predicate notNullPredicate = lvalue.isNotNull();
        // An array holding only null would leave the $nin list empty; the not-null check alone is used then
        if (containsNull(rvalueNode) && rvalueNode.size() == 1) {
            return notNullPredicate;
        }
        Predicate notInPredicate = builder.not(lvalue.in(toLiteralsList(rvalueNode)));
        return builder.and(notNullPredicate, notInPredicate);
    }

    /**
     * A collection-typed first field counts as missing when it is empty, and any other type when
     * its reference is null; the path is taken with get on the local root, not through the join
     * cache.
     */
    private Predicate buildNotExistsPredicate() {
        Field childField = resolveFirstChildField();
        Class type = childField.getType();
        CriteriaBuilder builder = jpaData.getBuilder();
        if (Collection.class.isAssignableFrom(type)) {
            return builder.and(builder.isEmpty(jpaData.getLocalRoot().get(childField.getName())));
        } else {
            return builder.and(builder.isNull(jpaData.getLocalRoot().get(childField.getName())));
        }
    }

    /**
     * Takes the JPA field name up to the first dot, e.g. "address" from "address.city". A name
     * with no dot (-1), or one starting with a dot (0), has no parent object and is rejected.
     * getDeclaredField sees only fields declared on the local root class itself, not inherited
     * ones.
     */
    private Field resolveFirstChildField() {
        int dotPosition = fieldSearchDef.getJpaFieldName().indexOf('.');
        if (dotPosition < 1) {
            throw new IllegalStateException("Field [" + fieldSearchDef.getJpaFieldName() + " is not an object field");
        }
        try {
            return jpaData.getLocalRootClass().getDeclaredField(
                    fieldSearchDef.getJpaFieldName().substring(0, dotPosition));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Field not found: "
                    + jpaData.getLocalRootClass().getSimpleName() + "." + fieldSearchDef.getJpaFieldName());
        }
    }
}
