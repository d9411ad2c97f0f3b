/*
 * Declares the base path segment for REST URIs.
 */
package com.branovia.rest;

public interface Urls {

	public static final String REST_BASE_URI = "/rest";
}
