/*
 * Credential failure for a target. The no-arg form uses a fixed message, the String forms insert
 * the detail into the bad_credentials_for_vm template, and the LocalizedMessageData form lets
 * subclasses supply their own text.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DriverBadCredentialsException extends BaseBadCredentialsException {
	private static final long serialVersionUID = -7682454551211763935L;

	public DriverBadCredentialsException() {
		super("bad_credentials_no_details", "Bad credentials");
	}

	public DriverBadCredentialsException(String string) {
		super(createLocalizedMessageData(string));
	}

	public DriverBadCredentialsException(String string, Throwable cause) {
		super(createLocalizedMessageData(string), cause);
	}

	public DriverBadCredentialsException(LocalizedMessageData message) {
		super(message);
	}

	/**
	 * Shared by both String constructors so they use the same id and template. The detail string
	 * is passed as the single parameter, filling the %s after Bad credentials error.
	 */
	private static LocalizedMessageData createLocalizedMessageData(String string) {
		return new LocalizedMessageData("bad_credentials_for_vm", "Bad credentials error: %s", new String[] { string });
	}

}
