package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

/**
 * Converts a JSON query value into a Long literal for a search field on a JPA path.
 */
public class LongFieldSearchDef extends SimpleFieldSearchDef<Long> implements FieldSearchDef {
	public LongFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}
	public Long asLiteral(JsonNode valueNode) {
		Long result = null;
		
		try {
			if (valueNode.isNumber()) {
				// Any numeric node is accepted, and asLong truncates fractions, so 3.9 becomes 3.
				result = valueNode.asLong();
			} else if (valueNode.isTextual()) {
				// Unparsable text such as "abc" becomes an IllegalArgumentException; other node
				// types return null.
				result = Long.parseLong(valueNode.asText());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(valueNode + " is not a valid long");
		}
		return result;
	}
}
