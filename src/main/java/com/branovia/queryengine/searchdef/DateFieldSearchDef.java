package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.branovia.queryengine.entities.NullValueStrategy;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts a JSON query value into a Date literal for a search field on a JPA path.
 */
public class DateFieldSearchDef extends SimpleFieldSearchDef<Date> implements FieldSearchDef {
	public DateFieldSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}

	@Override
	public Date asLiteral(final JsonNode valueNode) {
		if (valueNode.isTextual()) {
			// An all-digit string such as "1500000000000" is read as epoch milliseconds. Any other
			// string, including an empty one or "-5", is parsed as ISO-8601, and a parse failure
			// becomes an IllegalArgumentException.
			if (StringUtils.isNumeric(valueNode.asText())) {
				return new Date(Long.parseLong(valueNode.asText()));
			}

			try {
				return ISO8601Utils.parse(valueNode.asText(), new ParsePosition(0));
			} catch (final ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}

		if (valueNode.isNumber()) {
			// A numeric node is also taken as epoch milliseconds, with any fraction dropped by
			// asLong. Other node types give null.
			return new Date(valueNode.asLong());
		}

		return null;
	}
}
