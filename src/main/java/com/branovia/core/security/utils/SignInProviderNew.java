/*
 * Reads the user held in the current thread's Spring Security context and checks that user's
 * granted authorities against a permission name. The public hasPermission goes through
 * getLoggedInUser, so it throws IllegalStateException when no user is present instead of returning
 * false.
 */
package com.branovia.core.security.utils;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Returns logged in user information based on the security context
 * <p/>
 */
@Component
public class SignInProviderNew {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final String NO_USER_ON_CONTEXT_MSG = "Failed to retrieve the logged in user details as there is no user in the security context";


	/**
	 * Return the user that is currently logged in
	 *
	 * @return Return the user that is currently logged in
	 */
	public UserDetails getLoggedInUser() {
		UserDetails loggedInUser = null;
		SecurityContext context = SecurityContextHolder.getContext();
		if (context != null && context.getAuthentication() != null) {
			Object principal = context.getAuthentication().getPrincipal();
			// A principal of any other type, such as a plain username string, is treated the same
			// as having no user.
			if (principal instanceof UserDetails) {
				loggedInUser = (UserDetails) principal;
			}
		}

		if (loggedInUser == null) {
			if (logger.isErrorEnabled()) {
				logger.error(NO_USER_ON_CONTEXT_MSG);
			}
			throw new IllegalStateException(NO_USER_ON_CONTEXT_MSG);
		}

		return loggedInUser;
	}

	public boolean hasPermission(String permission) {
		return hasPermission(getLoggedInUser(), permission);
	}

	private boolean hasPermission(UserDetails user, String permission) {
		boolean hasPermission = false;
		// A null authorities collection gives false.
		if (user.getAuthorities() != null) {
			Iterator<? extends GrantedAuthority> iterator = user.getAuthorities().iterator();
			while (iterator.hasNext()) {
				GrantedAuthority grantedAuthority = iterator.next();
				// The match ignores case, so "report_view" matches an authority "REPORT_VIEW"; the
				// loop stops at the first match.
				if (grantedAuthority.getAuthority().equalsIgnoreCase(permission)) {
					hasPermission = true;
					break;
				}
			}
		}
		return hasPermission;
	}
}
