/*
 * Provides JSON helpers: a sorted map that prints itself as JSON through Jackson, a
 * character-level pretty-printer, and converters that turn a loosely typed list into doubles or
 * strings.
 */
package com.branovia.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

public abstract class JsonUtils {

	/**
	 * Keys are kept in TreeMap order, so the printed JSON lists them sorted.
	 */
	public static class JsonMap<T> extends TreeMap<String, T> {

		private static final long serialVersionUID = -3781711452185010341L;

		@Override
		public String toString() {
			return JsonUtils.toJson(this);
		}
	}

	private static String toJson(JsonMap<?> schema) {
		ObjectMapper mapper = new ObjectMapper();
		String json;
		try {
			json = mapper.writeValueAsString(schema);
		} catch (IOException e) {
			// Wraps the checked Jackson exception so toString can rethrow it.
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * Pretty-prints a JSON string, indenting nested objects and arrays by indentWidth spaces.
	 *
	 * @param json the JSON text to format
	 * @param indentWidth number of spaces added per nesting level
	 * @return the formatted JSON
	 */
	public static String format(final String json, final int indentWidth) {
		char[] chars = json.toCharArray();
		final String newline = System.lineSeparator();
		final StringBuilder ret = new StringBuilder();
		// True while inside a string literal, where structural characters are copied untouched.
		boolean beginQuotes = false;
		int indent = 0;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '"') {
				ret.append(c);
				beginQuotes = !beginQuotes;
			} else if (!beginQuotes) {
				switch (c) {
					case '[':
					case '{':
						ret.append(c).append(newline)
								.append(String.format("%" + (indent += indentWidth) + "s", ""));
						break;
					case ']':
					case '}':
						ret.append(newline).append(
								(indent -= indentWidth) > 0 ? String.format("%" + indent + "s", "") : "")
								.append(c);
						break;
					case ',':
						ret.append(c).append(newline).append(indent > 0 ? String.format("%" + indent + "s", "") : "");
						break;
					case ':':
						ret.append(c).append(" ");
						break;
					default:
						if (!Character.isWhitespace(c)) {
							// A backslash and the character after it are copied together, so an
							// escaped quote does not flip beginQuotes.
							ret.append(c).append(c == '\\' ? "" + chars[++i] : "");
						}
				}
			} else {
				ret.append(c).append(c == '\\' ? "" + chars[++i] : "");
			}
		}
		return ret.toString();
	}

	@SuppressWarnings({"unchecked", "RedundantCast"})
	public static List<Double> convertToDoubleList(Object o) {
		List<Object> oList = (List<Object>) o;
		if (oList.isEmpty()) {
			throw new IllegalStateException("The input list is not expected to be empty");
		}
		Object dataObj = oList.get(0);
		// The element type is decided by the first element alone; any other type, such as Boolean,
		// gives null.
		if (dataObj instanceof Double || dataObj instanceof Float || dataObj instanceof Integer || dataObj instanceof Long) {
			return oList.stream().map(d -> ((Number) d).doubleValue()).collect(Collectors.toList());
		}
		if (dataObj instanceof String) {
			return oList.stream().map(d -> Double.parseDouble((String) d)).collect(Collectors.toList());
		}
		return null;
	}

	public static List<String> convertToStringList(Object o) {
		List<Object> oList = (List<Object>) o;
		if (oList.isEmpty()) {
			throw new IllegalStateException("The input list is not expected to be empty");
		}
		Object dataObj = oList.get(0);
		if (dataObj instanceof String) {
			// When the first element is a String, the same list object is returned unconverted.
			return (List<String>) o;
		}
		return oList.stream().map(Object::toString).collect(Collectors.toList());
	}

}
