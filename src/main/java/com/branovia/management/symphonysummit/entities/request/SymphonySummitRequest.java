/*
 * Top-level request body: a service name plus the common parameters object, which nests the proxy
 * details, the change request details and the cmParams payload. Jackson writes these under
 * ServiceName and objCommonParameters.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitRequest {
	@JsonProperty("ServiceName")
	private String serviceName;

	@JsonProperty("objCommonParameters")
	private SymphonySummitObjCommonParameters commonParameters;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public SymphonySummitObjCommonParameters getCommonParameters() {
		return commonParameters;
	}

	public void setCommonParameters(SymphonySummitObjCommonParameters commonParameters) {
		this.commonParameters = commonParameters;
	}
}
