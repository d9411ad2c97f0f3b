package com.branovia.management.credentials.services;

import com.branovia.model.Credentials;

/**
 * A wrapper around the LogService specialized toward tracking {@code Credentials} 
 * management actions.
 *
 */
public interface CredentialsLogService {

	/**
	 * Enters a creation {@code Credentials} action into the log.
	 * 
	 * @param credentials the credentials that were created (not {@code null})
	 */
	void logCreate(Credentials credentials);

	/**
	 * Enters an update {@code Credentials} action into the log.
	 * 
	 * @param storedCredentials the original stored credentials (not {@code null})
	 * @param updatedCredentials the updated credentials (not {@code null})
	 */
	void logUpdate(Credentials storedCredentials, Credentials updatedCredentials);
	
	/**
	 * Enters an delete {@code Credentials} action into the log.
	 * 
	 * @param credentials the credentials being deleted (not {@code null})
	 */
	void logDelete(Credentials credentials);
	
	
}
