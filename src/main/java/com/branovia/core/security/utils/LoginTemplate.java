package com.branovia.core.security.utils;

public interface LoginTemplate {
	/**
	 * All App operations are authorized according to the logged-in user's
	 * granted authorities. This method is used to invoke functionality within the system with authorization
	 * when we don't have the user's account.
	 *
	 * @param <T> The actual return type
	 * @return Anything that the callback returns
	 */
	<T> T invokeSecured(SecurityTemplateCallback<T> secureCallback);

	/**
	 * Unlike UserLoginTemplate's callback, doSecured declares no checked exception, so callers
	 * must handle their own.
	 */
	interface SecurityTemplateCallback<T> {
		T doSecured();
	}
}
