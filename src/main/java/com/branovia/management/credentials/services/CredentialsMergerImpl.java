/*
 * Applies the secret part of credentials received from a client onto the stored entity, choosing
 * between password and private-key authentication. A field equal to the unchanged-password
 * placeholder counts as absent, and a non-empty password wins over a key. A key update is first
 * checked by parsing the key with JSch and testing the passphrase. The stored entity is changed in
 * place and nothing is saved here.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Credentials;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A service that merges info from a {@code Credentials} received
 * from the client to the stored {@code Credentials}
 *
 */
@Component
public class CredentialsMergerImpl implements CredentialsMerger {
	
	/**
	 * A single JSch instance is reused for all key parsing in validatePassphrase.
	 */
	private static final JSch jsch = new JSch();
	@Autowired
	private SecureStringService secureStringService;
	
	@Override
	public void mergeReceivedCredentials(Credentials storedCredentials, Credentials receivedCredentials, SecureString receivedPk) {
		SecureString receivedPassword = getPasswordIfChanged(receivedCredentials.getPassword());
		SecureString receivedPkPassphrase = getPasswordIfChanged(receivedCredentials.getSshKeyPassphrase());
		
		boolean allEmpty = SecureString.isNullOrEmpty(receivedPassword) && 
						   SecureString.isNullOrEmpty(receivedPk) && 
						   SecureString.isNullOrEmpty(receivedPkPassphrase);
		// Nothing new was sent, so the stored password, key and passphrase stay as they are.
		if (allEmpty) {
			return;
		}
		
		boolean receivedCredsArePasswordBased = !SecureString.isNullOrEmpty(receivedPassword);
		if (receivedCredsArePasswordBased) {
			updateWithPassword(storedCredentials, receivedPassword);
		} else {
			boolean encrypted = validatePassphrase(receivedPk, receivedPkPassphrase, storedCredentials);
			updateWithPk(storedCredentials, receivedPk, receivedPkPassphrase, encrypted);
		}
	}

	private SecureString getPasswordIfChanged(SecureString incomingPassword) {
		String decrypted = secureStringService.read(incomingPassword);
		boolean isPlaceholder = PLACEHOLDER_FOR_UNCHANGED_PASSWORD.equals(decrypted);
		return isPlaceholder ? null : incomingPassword;
	}

	private void updateWithPassword(Credentials storedCredentials, SecureString receivedPassword) {
		// Password and key are mutually exclusive, so switching to a password drops any stored key
		// and passphrase.
		storedCredentials.setPassword(receivedPassword);
		storedCredentials.setSshKey(null);
		storedCredentials.setSshKeyPassphrase(null);
	}

	private void updateWithPk(Credentials storedCredentials, SecureString receivedPk, SecureString receivedPkPassphrase, boolean encrypted) {
		storedCredentials.setPassword(null);
		
		// A null key or passphrase keeps the stored one. For example, a new passphrase sent alone
		// is checked against the stored key and then paired with it.
		if (receivedPk != null) {
			storedCredentials.setSshKey(receivedPk);
		}
		
		if (receivedPkPassphrase != null) {
			storedCredentials.setSshKeyPassphrase(receivedPkPassphrase);
		}
		
		// An unencrypted key never keeps a passphrase, not even one stored earlier.
		if (!encrypted) {
			storedCredentials.setSshKeyPassphrase(null);
		}
	}
	
	/**
	 * Returns whether the effective key (the received one, or else the stored one) is encrypted,
	 * and tests the effective passphrase when it is. Throws when a passphrase comes with an
	 * unencrypted key, when an encrypted key has no passphrase, or when decryption fails.
	 */
	private boolean validatePassphrase(SecureString receivedKey, SecureString receivedKeyPassphrase, Credentials stored) {
		SecureString keySecured = SecureString.isNullOrEmpty(receivedKey) ? stored.getSshKey() : receivedKey;
		boolean haveIncomingPassphrase = !SecureString.isNullOrEmpty(receivedKeyPassphrase);
		SecureString keyPassphraseSecured = haveIncomingPassphrase ? receivedKeyPassphrase : stored.getSshKeyPassphrase();
		
		String key = secureStringService.read(keySecured);
		
		try {
			KeyPair keyPair = KeyPair.load(jsch, key.getBytes(), null);
			if(!keyPair.isEncrypted()) {
				if (haveIncomingPassphrase) {
					throw new PassphraseProvidedForNonEncryptedPk();
				} else {
					return false;
				}
			}
			
			if (SecureString.isNullOrEmpty(keyPassphraseSecured)) {
				throw new MissingKeyPassphraseException();
			}
			
			String keyPassphrase = secureStringService.read(keyPassphraseSecured);
			boolean decrypted = keyPair.decrypt(keyPassphrase); 
			if (!decrypted) {
				throw new WrongKeyPassphraseException();
			}
			return true;
		} catch (JSchException e) {
			// JSch parsing failures are wrapped here as IllegalArgumentException with a localized
			// message.
			throw new IllegalArgumentException(Messages.message("credentialsService_failedToVerifyPassphrase"), e);
		}
	}

}
