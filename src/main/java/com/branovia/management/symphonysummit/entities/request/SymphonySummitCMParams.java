/*
 * Holds the two strings sent under cmParamsJSON, which Jackson writes as CMContainerJson and
 * CustomFields.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitCMParams {
	/**
	 * This is kept as a String, so any structure it holds travels as text inside the request body.
	 */
	@JsonProperty("CMContainerJson")
	private String requestContainer;

	@JsonProperty("CustomFields")
	private String customFields;

	public String getRequestContainer() {
		return requestContainer;
	}

	public void setRequestContainer(String requestContainer) {
		this.requestContainer = requestContainer;
	}

	public void setCustomFields(String customFields) {
		this.customFields = customFields;
	}

	public String getCustomFields() {
		return this.customFields;
	}
}
