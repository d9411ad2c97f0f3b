package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

/**
 * Converts a JSON query value into an Integer literal for a search field on a JPA path.
 */
public class IntegerFieldSearchDef extends SimpleFieldSearchDef<Integer> implements FieldSearchDef {
	public IntegerFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}
	
	public Integer asLiteral(final JsonNode valueNode) {
		return getAsLiteral(valueNode);
	}
	
	/**
	 * Static so the same parsing can be reused elsewhere. Int nodes are returned directly, while
	 * long or floating-point nodes are not int nodes and give null.
	 */
	public static Integer getAsLiteral(final JsonNode valueNode) {
		Integer result = null;
		try {
			if (valueNode.isInt()) {
				return valueNode.asInt();
			} else if (valueNode.isTextual()) {
				// Text such as "12a", or "3000000000", which exceeds the int range, makes parseInt
				// fail, and that becomes an IllegalArgumentException.
				result = Integer.parseInt(valueNode.asText());
			}
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(valueNode + " is not a valid integer");
		}
		
		return result;
	}
}
