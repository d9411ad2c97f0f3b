package com.branovia.azureclient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A VM extension resource: sent as the body of an extension PUT and read back from the "resources"
 * array of a VM document. Null fields are left out of the JSON; other keys of the resource (id,
 * tags...) are skipped when reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Extension {
	private String name;
	private String type;
	private String location;
	private ExtensionProperties properties;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public ExtensionProperties getProperties() {
		return properties;
	}
	public void setProperties(ExtensionProperties properties) {
		this.properties = properties;
	}
}
