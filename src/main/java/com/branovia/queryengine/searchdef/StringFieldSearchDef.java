package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

/**
 * Passes JSON text through unchanged as the literal for a string search field.
 */
public class StringFieldSearchDef extends SimpleFieldSearchDef<String> implements FieldSearchDef {
	public StringFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}
	public String asLiteral(JsonNode valueNode) {
		// Only text nodes count, so the number 5 gives null rather than "5".
		if (!valueNode.isTextual() || valueNode.isNull()) {
			return null;
		}
		return valueNode.asText();
	}
}
