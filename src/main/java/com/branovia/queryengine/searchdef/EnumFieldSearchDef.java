package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts a JSON text value into an enum constant by looking it up in a name table that is
 * case-insensitive.
 */
public class EnumFieldSearchDef<T extends Enum<T>> extends SimpleFieldSearchDef<T> implements FieldSearchDef {
	
	private Map<String, T> nameToValue = new HashMap<String, T>();
	
	public EnumFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}

	public void addNameToValueMapping(String name, T value) {
		// Names are stored in lower case. If two names differ only in case, the later put replaces
		// the earlier value.
		nameToValue.put(name.toLowerCase(), value);
	}

    public T asLiteral(JsonNode valueNode) {
    	// Non-text nodes, including JSON null and numbers, give null without a lookup.
    	if (!valueNode.isTextual() || valueNode.isNull()) {
			return null;
		}
    	String name = valueNode.asText();
		T enumValue = nameToValue.get(name.toLowerCase());
		// A name that was never mapped, such as "unknown", throws IllegalArgumentException.
		if (enumValue == null) {
			throw new IllegalArgumentException("Invalid search: value " + name + " is not available for search");
		}
		return enumValue;
    }
}
