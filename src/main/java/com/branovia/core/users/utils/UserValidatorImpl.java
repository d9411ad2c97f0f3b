/*
 * Validates user input: each check returns normally on valid input and otherwise throws
 * IllegalArgumentException with a localized message, while email syntax is left to
 * EmailValidatorUtils.
 */
package com.branovia.core.users.utils;

import com.branovia.core.localization.services.Messages;
import com.branovia.utils.EmailValidatorUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserValidatorImpl implements UserValidator {
	
	/**
	 * matches() needs the whole name to fit: three or more letters, digits, dots, underscores or
	 * hyphens, so john.doe passes while ab and john doe fail.
	 */
	private Pattern USER_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9._-]{3,}");
	@Autowired
	EmailValidatorUtils emailValidatorUtils;

	public void validateInternalUserName(final String userName) {
		final Matcher matcher = USER_NAME_PATTERN.matcher(userName);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(Messages.message("server_illegal_user_name"));
		}
	}
	
	public void validateEmail(String email) {
		if (!emailValidatorUtils.isValid(email)) {
			throw new IllegalArgumentException(Messages.message("server_illegal_email"));
		}
	}

}
