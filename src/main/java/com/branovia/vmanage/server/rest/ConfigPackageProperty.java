package com.branovia.vmanage.server.rest;

/**
 * One property of a configuration package revision: its key and value.
 */
public class ConfigPackageProperty {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
