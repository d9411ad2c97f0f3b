package com.branovia.queryengine;

import com.fasterxml.jackson.databind.JsonNode;

import javax.persistence.criteria.Predicate;

/**
 * This interface is implemented by builders of MongoDB-style predicates.
 */
interface MongoStylePredicateBuilder {

    /**
     * Builds the predicate for one field from the JSON value given for it in the query.
     */
    Predicate build(JsonNode rvalueNode);
}
