/*
 * Returns the one token given at construction on every call, without ever refreshing it.
 */
package com.branovia.azureclient;

public class RawAccessTokenAuthenticationHelper implements AzureRestAuthenticationHelper {
	private final String accessToken;
	public RawAccessTokenAuthenticationHelper(String accessToken) {
		this.accessToken = accessToken;
	}
	@Override
	public String ensureAndGetToken() {
		return accessToken;
	}
}
