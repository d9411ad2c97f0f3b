/*
 * Groups the shared parameters of a request: the proxy credentials, the change request details, an
 * instance string and the cmParams payload. Jackson writes each part under its annotated key. A
 * caller fills each part through the setters, and any part left unset stays null.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitObjCommonParameters {
	@JsonProperty("_ProxyDetails")
	private SymphonySummitProxyDetails proxyDetails;

	@JsonProperty("objCM_ParamDetails")
	private SymphonySummitParamDetails paramDetails;

	@JsonProperty("strInstance")
	private String strInstance;

	/**
	 * Fixed at Mobile and with no setter or getter, so callers cannot change it; it is written
	 * through the annotated field.
	 */
	@JsonProperty("RequestType")
	private final String requestType = "Mobile";

	@JsonProperty("cmParamsJSON")
	private SymphonySummitCMParams cmParams;

	public SymphonySummitProxyDetails getProxyDetails() {
		return proxyDetails;
	}

	public void setProxyDetails(SymphonySummitProxyDetails proxyDetails) {
		this.proxyDetails = proxyDetails;
	}

	public SymphonySummitParamDetails getParamDetails() {
		return paramDetails;
	}

	public void setParamDetails(SymphonySummitParamDetails paramDetails) {
		this.paramDetails = paramDetails;
	}

	public String getStrInstance() {
		return strInstance;
	}

	public void setStrInstance(String strInstance) {
		this.strInstance = strInstance;
	}

	public void setCmParams(SymphonySummitCMParams params) {
		this.cmParams = params;
	}
	
	public SymphonySummitCMParams getCmParams() {
		return this.cmParams;
	}
}
