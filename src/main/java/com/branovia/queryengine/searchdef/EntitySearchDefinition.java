package com.branovia.queryengine.searchdef;

/**
 * Per-entity search definition. define registers the queryable fields on the builder, and the
 * defaults below leave tokens, validation and queries untouched.
 */
public interface EntitySearchDefinition<T> {
	void define(EntitySearchDefBuilder builder);

    /**
     * Returns the UI filter for the given query token; by default the token itself.
     * @param queryToken
     * @param value
     * @return UI Filter for provided queryToken
     */
    default String getUIFilterForKey(String queryToken, String value) {
        return queryToken;
    }

    /**
     * @param queryToken
     * @return true if values for the query token need additional validation; false by default
     */
    default boolean needValidation(String queryToken) {
        return false;
    }

	/**
	 * Transforms the query before it is executed; returns it unchanged by default.
	 * @param query
	 * @return the transformed query
	 */
	default String transformQuery(String query) {
		// Returning the same string tells JsonQueryTransformer to keep the existing filter.
		return query;
	}
}
