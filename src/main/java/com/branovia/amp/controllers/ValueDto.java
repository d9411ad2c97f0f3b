package com.branovia.amp.controllers;

import java.util.HashMap;

// Map holding a single value under a given property name
class ValueDto<T> extends HashMap<String, T> {

	private static final long serialVersionUID = -2489131704611732183L;

	/**
	 * Uses the key "value", so new ValueDto<>(5) maps "value" to 5.
	 */
	public ValueDto(T value) {
		this("value", value);
	}

	public ValueDto(String valuePropertyName, T value) {
		put(valuePropertyName, value);
	}
}
