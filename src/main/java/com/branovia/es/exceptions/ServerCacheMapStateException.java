/*
 * Unchecked exception carrying only a plain message, with no localized message data.
 */
package com.branovia.es.exceptions;

@SuppressWarnings("serial")
public class ServerCacheMapStateException extends RuntimeException {
	public ServerCacheMapStateException(String message) {
		super(message);
	}
}
