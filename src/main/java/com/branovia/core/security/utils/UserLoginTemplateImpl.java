package com.branovia.core.security.utils;

import com.branovia.model.shared.exceptions.PermissionException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class UserLoginTemplateImpl implements UserLoginTemplate {


	@Override
	public <T> T invokeSecured(SecurityTemplateCallback<T> callback, UserDetails userToLogin) {
		// Kept outside the try: if building the authentication fails, the context was not yet
		// replaced, so there is nothing to restore.
		SecurityContext originalSecurityContext = loginAsAppUser(userToLogin);
		try {
			return callback.doSecured();
		} catch (final PermissionException e) {
			// Wrapping keeps invokeSecured free of a throws clause; other runtime exceptions pass
			// through unchanged.
			throw new RuntimeException(e);
		} finally {
			// Runs on success and on any exception, so the caller's context is always put back.
			logout(originalSecurityContext);
		}
	}

	/**
	 * Logging in means that we set the Authentication object in the SecurityContext, so when the
	 * method access will be checked, it will be using the given user's account.
	 *
	 * @param user The user to login as
	 * @return The original security context before we changed it
	 */
	private SecurityContext loginAsAppUser(UserDetails user) {
		// save the security context before, so we can set it back when we are done (this method must be
		// accessed in a try/finally block with a call to logout()
		final SecurityContext originalSecurityContext = SecurityContextHolder.getContext();

		// A fresh context is set because changing the current one in place would alter the
		// caller's authentication too.
		final SecurityContext secCtx = new SecurityContextImpl();
		secCtx.setAuthentication(toAuthentication(user));
		SecurityContextHolder.setContext(secCtx);
		return originalSecurityContext;
	}

	private void logout(final SecurityContext securityContextToSet) {
		if (securityContextToSet == null) {
			// It is possible that there wasn't a security context; clearing just removes the temporary one
			SecurityContextHolder.clearContext();
		} else {
			SecurityContextHolder.setContext(securityContextToSet);
		}
	}

	private Authentication toAuthentication(UserDetails user) {
		// The UserDetails itself becomes the principal, so getLoggedInUser finds it inside the
		// callback; the three-argument constructor marks the token authenticated.
		return new UsernamePasswordAuthenticationToken(user, user.getPassword(), user.getAuthorities());
	}
}
