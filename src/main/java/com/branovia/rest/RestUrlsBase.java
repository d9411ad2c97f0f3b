package com.branovia.rest;

import com.branovia.model.shared.rest.RestIdentifiable;

/**
 * Every REST API path starts with "/vmanage-server/rest/rest-api".
 */
public class RestUrlsBase {

	public static String getBaseUrl() {
		return "/vmanage-server/rest/rest-api";
	}

	/**
	 * Adds {@link #getBaseUrl} of the API to the given string. The given string
	 * is assumed to start with `/`.
	 */
	public static String addBaseUrl(String string) {
		return getBaseUrl() + string;
	}

	/**
	 * e.g. "/hosts/{id}" gives "/vmanage-server/rest/rest-api/hosts/" followed by the identifier.
	 */
	public static String makeUrl(String urlTemplate, RestIdentifiable... restObjects) {
		String relativeUrl = RestUrlTemplateUtils.applyRestUrlTemplate(urlTemplate, restObjects);
		return addBaseUrl(relativeUrl);
	}
}
