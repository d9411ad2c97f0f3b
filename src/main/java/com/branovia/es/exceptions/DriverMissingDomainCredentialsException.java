/*
 * Fixed-message credential failure for a user who is not a domain user. It overrides
 * shouldUseLongSuspention to always return false.
 */
package com.branovia.es.exceptions;

public class DriverMissingDomainCredentialsException extends BaseBadCredentialsException {

	private static final long serialVersionUID = -2932191824302323978L;

	public DriverMissingDomainCredentialsException() {
        super("bad_credentails_dubstep_missing_domain", "Bad credentials: user is not a domain user. user must be a domain administrator");
    }

    @Override
    public boolean shouldUseLongSuspention() {
        return false;
    }
}
