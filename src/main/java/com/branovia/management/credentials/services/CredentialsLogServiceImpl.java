/*
 * Turns credentials create, update and delete events into audit log entries for the logged-in
 * user. Creation writes one localized message through auditByLoggedInUser. Update and delete build
 * a subject line from scope, account type, action and user name, plus a details text that lists
 * field changes. Update compares the stored entity with the received one, so it must run before
 * the stored entity is overwritten with the new values.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.AccountScope;
import com.branovia.model.Credentials;
import com.branovia.model.shared.LogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of the {@code CredentialsLogService}.
 * 
 *
 */
@Service
public final class CredentialsLogServiceImpl implements CredentialsLogService {

	@Autowired
	private LogService logService;
	@Autowired
	private AuthorizationService authorizationService;
	
	@Override
	@Transactional
	@PermitAll
	public void logCreate(Credentials credentials) {
		// Expects a non-null scope and account type, since both are dereferenced directly; any
		// scope other than PUBLIC gets the personal label.
		logService.auditByLoggedInUser(
				Messages.message("credentialsService_accountCreated", 
						credentials.getScope().equals(AccountScope.PUBLIC) ? Messages.message("credentialsService_public") : Messages.message("credentialsService_personal"),
						credentials.getAccountType().name().toLowerCase(),
						credentials.getAccountName(),
						credentials.getUserName()));
	}

	@Override
	@Transactional
	@PermitAll
	public void logUpdate(Credentials storedCredentials, Credentials updatedCredentials) {
		// Obtain the changes between the current credentials and the updated ones
		Map<String, String> changes = findChangesBetween(storedCredentials, updatedCredentials);

		// Check if we need to log about Private Key or Password updated
		if (!SecureString.isNullOrEmpty(updatedCredentials.getSshKey())) {
			// The empty value makes calcDetails print just the key on its own line. An SSH key in
			// the received credentials takes precedence over a password, so at most one of these
			// two entries is added.
			changes.put("Private key updated", "");
		} else if(!SecureString.isNullOrEmpty(updatedCredentials.getPassword())) {
			changes.put("Password updated", "");
		}
		logCredentialsAction(updatedCredentials, Messages.message("service_saved"), changes);
	}
	
	@Override
	@Transactional
	@PermitAll
	public void logDelete(Credentials credentials) {
		// An empty change map gives an empty details string.
		logCredentialsAction(credentials, Messages.message("service_removed"), new HashMap<String, String>());
	}
	
	/**
	 * Lowercases the text and capitalizes only its first letter, so "PERSONAL" becomes "Personal";
	 * null or blank input gives an empty string.
	 */
	private String toCamelCase (String text) {
		if(StringUtils.isBlank(text)) {
			return "";
		}
		
		String lowerCase = text.toLowerCase();
		return Character.toUpperCase(lowerCase.charAt(0)) + lowerCase.substring(1);	
	}
	
	/**
	 * Builds a subject such as "Personal <type> <account> <action> <with user> name", leaving out
	 * the scope or type word when it is null. Null credentials log nothing.
	 */
	private void logCredentialsAction (Credentials credentials, String action, Map<String, String> changes) {
		if (credentials == null) {
			return;
		}
		
		final String SPACE = " ";
		
		StringBuilder subject = new StringBuilder();

		if (credentials.getScope() != null) {
			String scopeName = credentials.getScope().toString();
			subject.append(toCamelCase(scopeName)).append(SPACE);
		}
		
		if (credentials.getAccountType() != null) {
			String typeName = credentials.getAccountType().toString();
			subject.append(toCamelCase(typeName)).append(SPACE);
		}
		
		subject.append(Messages.message("service_account")).append(SPACE).
				append(action).append(SPACE).
				append(Messages.message("service_with_user")).append(SPACE).
				append(credentials.getUserName());

		String details = calcDetails(changes);
		
		logService.log(LogLevel.AUDIT, subject.toString(), details, authorizationService.readLoggedInUser());
	}
	
	private String calcDetails (Map<String, String> changes) {
		StringBuilder details = new StringBuilder();
		for(Map.Entry<String, String> entry : changes.entrySet()){
			// Each value begins with a space, so the key "Account name" plus the value ' changed
			// from "a" to "b"' reads as one sentence per line. HashMap order means the lines come
			// out in no fixed order.
			details.append(entry.getKey()).append(entry.getValue()).append('\n');
		}
		
		return details.toString();
	}

	private Map<String, String> findChangesBetween(Credentials storedCredentials, Credentials credentials) {
		Map<String, String> diff = new HashMap<String, String>();
		
		// Credentials without an id have no stored state to compare, so the method returns an
		// empty map.
		if(storedCredentials.getId() != null) { // "if exist"

			if (!Objects.equals(storedCredentials.getAccountType(), credentials.getAccountType())) {
				diff.put("Account type", " changed from " + storedCredentials.getAccountType() + " to " + credentials.getAccountType());
			}
			
			if (!Objects.equals(storedCredentials.getAccountName(), credentials.getAccountName())) {
				diff.put("Account name", " changed from \"" + storedCredentials.getAccountName() 
						+ "\" to \"" + credentials.getAccountName() + "\"");
			}
			
			if (!Objects.equals(storedCredentials.getUserName(), credentials.getUserName())) {
				diff.put("Account username", " changed from " + storedCredentials.getUserName() + " to " + credentials.getUserName());
			}

			// Example: stored active true and received false give "Account status changed from
			// Enabled to Disabled".
			if (!Objects.equals(storedCredentials.isActive(), credentials.isActive())) {
				String from = storedCredentials.isActive() ? "Enabled" : "Disabled";
				String to 	= credentials.isActive() ? "Enabled" : "Disabled";
				diff.put("Account status", " changed from " + from + " to " + to);
			}
		}

		return diff;
	}
	
	
}
