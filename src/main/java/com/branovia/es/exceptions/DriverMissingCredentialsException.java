/*
 * Fixed-message credential failure stating that no access credentials have been defined.
 */
package com.branovia.es.exceptions;

public class DriverMissingCredentialsException extends BaseBadCredentialsException {

	private static final long serialVersionUID = 6560846128725784078L;

	public DriverMissingCredentialsException() {
        super("communication_credentials_missing", "No access credentials have been defined");
    }
}
