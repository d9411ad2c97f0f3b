package com.branovia.core.security.utils;

import com.branovia.model.shared.exceptions.PermissionException;

import org.springframework.security.core.userdetails.UserDetails;

public interface UserLoginTemplate {
	/**
	 * All App operations are authorized according to the logged-in user's
	 * granted authorities. This method is used to invoke functionality within the system with authorization
	 * as the given user. The implementation of this method will login as the given user, call the callback,
	 * and at the end restore the security context that was set before.
	 *
	 * @param <T> The actual return type
	 * @return Anything that the callback returns
	 */
	<T> T invokeSecured(SecurityTemplateCallback<T> secureCallback, UserDetails userToLogin);

	/**
	 * PermissionException thrown here is rethrown by the implementation wrapped in an unchecked
	 * RuntimeException, so callers of invokeSecured see no checked exception.
	 */
	interface SecurityTemplateCallback<T> {
		T doSecured() throws PermissionException;
	}
}
