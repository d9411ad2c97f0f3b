/*
 * Jackson maps the fields to the capitalized keys GroupName, Name and Value while the Java fields
 * stay lower camel case; a missing key leaves its field null.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A custom field of a change record: its group, name and value.
 */
public class SymphonySummitCustomField {
	@JsonProperty("GroupName")
	private String groupName;

	@JsonProperty("Name")
	private String name;

	@JsonProperty("Value")
	private String value;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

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
