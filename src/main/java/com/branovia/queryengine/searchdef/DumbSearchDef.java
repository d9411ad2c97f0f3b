package com.branovia.queryengine.searchdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.queryengine.entities.NullValueStrategy;

/**
 * Search field whose value never becomes a literal; it is built by
 * EntitySearchDefBuilderImpl.addDumbField.
 */
public class DumbSearchDef extends SimpleFieldSearchDef<DumbSearchField> implements FieldSearchDef {

	public DumbSearchDef(String jpaFieldName, NullValueStrategy nullValueStrategy) {
		super(jpaFieldName, nullValueStrategy);
	}

	/**
	 * Returns null whatever the input node is.
	 */
	@Override
	public DumbSearchField asLiteral(JsonNode valueNode) {
		return null;
	}

}
