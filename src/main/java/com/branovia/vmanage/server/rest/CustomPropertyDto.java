package com.branovia.vmanage.server.rest;

/**
 * One custom property of a server: its name and value.
 */
public class CustomPropertyDto {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
