/*
 * Holds the authentication block sent as _ProxyDetails: a user name, password, API key and auth
 * type string, plus two fixed values. The setters return this, so a caller can chain them while
 * building the block.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitProxyDetails {
	/**
	 * The authType field is a plain String and is not checked against these values here.
	 */
	public enum AUTH_TYPE {
		FORM, APIKEY
	}

	/**
	 * Always serialized as 0, as ReturnType is always JSON below; neither field has a setter.
	 */
	@JsonProperty("ProxyID")
	private final int proxyId = 0;

	@JsonProperty("UserName")
	private String userName;

	@JsonProperty("Password")
	private String password;

	@JsonProperty("ReturnType")
	private final String returnType = "JSON";

	@JsonProperty("APIKey")
	private String apiKey;

	@JsonProperty("AuthType")
	private String authType;

	public String getPassword() {
		return password;
	}

	public SymphonySummitProxyDetails setPassword(String password) {
		this.password = password;

		return this;
	}

	public int getProxyId() {
		return proxyId;
	}

	public String getUserName() {
		return userName;
	}

	public SymphonySummitProxyDetails setUserName(String userName) {
		this.userName = userName;

		return this;
	}

	public String getReturnType() {
		return returnType;
	}

	public String getApiKey() {
		return apiKey;
	}

	public SymphonySummitProxyDetails setApiKey(String apiKey) {
		this.apiKey = apiKey;

		return this;
	}

	/**
	 * @return this.authType
	 */
	public String getAuthType() {
		return authType;
	}

	/**
	 * @param authType
	 *            new value for this.authType
	 */
	public SymphonySummitProxyDetails setAuthType(String authType) {
		this.authType = authType;

		return this;
	}
}
