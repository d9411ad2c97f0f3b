/*
 * Converts a JSON query value into a Boolean literal for a search field on the given JPA path,
 * with the null strategy kept by the shared superclass.
 */
package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

public class BooleanFieldSearchDef extends SimpleFieldSearchDef<Boolean> implements FieldSearchDef {
	public BooleanFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}
	public Boolean asLiteral(JsonNode valueNode) {
		Boolean result = null;
		
		try {
			if (valueNode.isBoolean()) {
				result = valueNode.asBoolean();
			} else if (valueNode.isTextual()) {
				// Text goes through Boolean.parseBoolean, so only "true" in any letter case gives
				// true and any other string, such as "yes", gives false; numbers and JSON null
				// fall through and return null.
				result = Boolean.parseBoolean(valueNode.asText());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(valueNode + " is not a valid boolean");
		}
		return result;
	}
}
