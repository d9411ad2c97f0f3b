/*
 * Classifies HTTP status codes; only 2xx counts as success.
 */
package com.branovia.utils;

import org.springframework.stereotype.Component;

@Component
public class HttpUtils {
	
	public boolean isSuccessfulStatusCode(int code) {
		return code >= 200 && code < 300;
	}
}
