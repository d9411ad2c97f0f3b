package com.branovia.azureclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationConfig;

/**
 * An ObjectMapper whose tree reading, tree conversion and string writing rethrow Jackson's checked
 * exceptions wrapped in RuntimeException, so the Azure clients need no checked handling. Its
 * writers are RuntimeObjectWriter instances.
 */
public class RuntimeMapper extends ObjectMapper {

	private static final long serialVersionUID = 4172310693287145113L;

	@Override
	public JsonNode readTree(String content) {
		try {
			return super.readTree(content);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T> T treeToValue(TreeNode n, Class<T> valueType) {
		try {
			return super.treeToValue(n, valueType);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String writeValueAsString(Object value) {
		try {
			return super.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as writeValueAsString, with the default pretty printer.
	 */
	public String writeValueAsPrettyString(Object value) {
		try {
			return writerWithDefaultPrettyPrinter().writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected ObjectWriter _newWriter(SerializationConfig config) {
		return new RuntimeObjectWriter(this, config, null, null);
	}

	@Override
	protected ObjectWriter _newWriter(SerializationConfig config, JavaType rootType, PrettyPrinter pp) {
		return new RuntimeObjectWriter(this, config, rootType, pp);
	}
}
