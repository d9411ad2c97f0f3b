package com.branovia.management.credentials.services;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.Credentials;

/**
 * This Service is responsible to merge data from a {@code Credentials}
 * received from the client into the current {@code Credentials}
 * stored in the system.
 *
 */
interface CredentialsMerger {

	public static final String PLACEHOLDER_FOR_UNCHANGED_PASSWORD = "          ";
	
	void mergeReceivedCredentials(Credentials storedCredentials, Credentials receivedCredentials, SecureString receivedPk);

}
