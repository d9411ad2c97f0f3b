/*
 * Creates, updates, reads and deletes credentials for the logged-in user. Visibility is enforced
 * through the reader service, and changing public credentials requires the MANAGE_GLOBAL_ACCOUNTS
 * permission. Private keys arrive separately through addKey and wait in an in-memory map. A later
 * create or update with the same id, or the same uuid for new credentials, merges the key through
 * the merger and removes it from the map. Changes are audited through the log service, and
 * deletion first runs registered callbacks and detaches the credentials from endpoint servers.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.management.credentials.entities.KeyInfo;
import com.branovia.management.credentials.repositories.CredentialsRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.utils.ModelHelper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of {@code CredentialsService}.
 * 
 *
 */
@Service
public final class CredentialsServiceImpl implements CredentialsService {

	private static final Logger logger = LoggerFactory.getLogger(CredentialsServiceImpl.class);
	
	@Autowired
	private CredentialsRepository repository;
	@Autowired
	private CredentialsMerger credentialsMerger;
	@Autowired
	private CredentialsReaderService credentialsReaderService;
	@Autowired @Lazy
	private EndpointServerService endpointService;
	@Autowired
	private SecureStringService secureStringService;
	@Autowired
	private AuthorizationService authorizationService;
	/**
	 * Optional: when no callback beans exist the list stays null and onDelete skips it.
	 */
	@Autowired(required=false)
	private List<CredentialsCallback> callbacks;
	@Autowired
	private TimeService timeService;
	@Autowired
	private CredentialsValidator validator;
	@Autowired
	private CredentialsLogService credentialsLogService;
	@Autowired
	private UserReaderService userReaderService;
	
	// Uploaded private keys, keyed by credentials id or, for new credentials, by uuid
	private Map<String, SecureString> uploadedKeys = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Checks an uploaded key and stores it only if JSch can parse it; the returned KeyInfo reports
	 * validity, encryption and a snapshot either way. For existing credentials the caller must
	 * first be able to see and manage them, otherwise an exception is thrown before anything is
	 * stored.
	 */
	@Transactional(propagation = Propagation.SUPPORTS)
	@PermitAll
	public KeyInfo addKey(Long credentialsId, String uuid, String sshKey) {
		if (credentialsId != null) {
			verifyManagePermission(readByIdAndVerifyExistence(credentialsId));
		}
		KeyInfo info = createKeyInfo(sshKey);
		if (info.isValid()) {
			SecureString secureSshKey = secureStringService.secure(sshKey);
			// The map key is "42" for credentials id 42, or the client uuid when the id is null. A
			// second upload under the same key replaces the first.
			uploadedKeys.put(getUploadedPrivateKeyId(credentialsId, uuid), secureSshKey);
		}
		return info;
	}
	
	@Transactional(readOnly = true)
	@PermitAll
	public Credentials readPersonalByName(String name) {
		// Searches only the logged-in user's own personal credentials.
		return repository.findByAccountNameAndScopeAndCreator(name, AccountScope.PERSONAL, authorizationService.readLoggedInUser());
	}
	
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_GLOBAL_ACCOUNTS')")
	public Credentials readPublicByName(String name) {
		return repository.findByAccountNameAndScope(name, AccountScope.PUBLIC);
	}
	
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public void deleteAllPersonal(long userId) {
		AppUser creator = userReaderService.readById(userId, false);
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting all all of " + creator.getUsername() + "'s credentials");
		}
		List<Credentials> personalCredentials = repository.findByScopeAndCreator(AccountScope.PERSONAL, creator);
		for (Credentials credentials: personalCredentials) {
			delete(credentials);
		}
	}
	
	@Transactional
	@PermitAll
	@Override
	public Credentials create(Credentials credentials) {
		validator.validateCreate(credentials);
		verifyPermissions(credentials);
		

		
		// A fresh entity is filled instead of saving the received object, so the creator and
		// creation date always come from the server rather than the client.
		Credentials credentialsToSave = new Credentials();
		
		credentialsToSave.setCreator(authorizationService.readLoggedInUser());
		credentialsToSave.setCreationDate(timeService.readCurrentDate());
		credentialsToSave.setScope(credentials.getScope());
		credentialsToSave.setAccountType(credentials.getAccountType());
		credentialsToSave.setPassword(credentials.getPassword());
		storeSimpleCommonFields(credentialsToSave, credentials);		

		SecureString receivedPk = getUploadedPrivateKey(credentials);
		// The merger may replace the password just copied with the uploaded key, or clear it. The
		// uploaded key is then dropped from the map whether or not it was used.
		credentialsMerger.mergeReceivedCredentials(credentialsToSave, credentials, receivedPk);
		removeUploadedPk(credentials);
		
		Credentials result = repository.save(credentialsToSave);
		// Logged after saving so the entry describes the persisted result.
		credentialsLogService.logCreate(result);
		return result;
	}

	private void removeUploadedPk(Credentials credentials) {
		if (credentials == null) {
			return;
		}
		
		String uploadedPrivateKeyId = getUploadedPrivateKeyId(credentials.getId(), credentials.getUuid());
		if (uploadedPrivateKeyId != null) {
			this.uploadedKeys.remove(uploadedPrivateKeyId);
		}
	}

	@Transactional
	@PermitAll
	@Override
	public void update(Credentials updatedCredentials) {
		// Credentials the caller cannot see are reported as nonexistent.
		Credentials credentialsToUpdate = readByIdAndVerifyExistence(updatedCredentials.getId());
		verifyManagePermission(credentialsToUpdate);
		validator.validateUpdate(credentialsToUpdate, updatedCredentials);
		
		// Account change?
		if (!updatedCredentials.getAccountName().equals(credentialsToUpdate.getAccountName())) {
			// Uniqueness is checked only when the name changes, since otherwise the lookup would
			// find this very entity.
			verifyAccountNameNotExists(updatedCredentials.getAccountName(), updatedCredentials.getScope());
		}
		
		// Must run before storeSimpleCommonFields, which copies the new values onto the stored
		// entity and would leave no differences to log.
		credentialsLogService.logUpdate(credentialsToUpdate, updatedCredentials);
		storeSimpleCommonFields(credentialsToUpdate, updatedCredentials);
		
		SecureString receivedPk = getUploadedPrivateKey(updatedCredentials);
		credentialsMerger.mergeReceivedCredentials(credentialsToUpdate, updatedCredentials, receivedPk);
		// There is no explicit save: the loaded entity is managed by the surrounding transaction,
		// so its changes are written when the transaction commits.
		removeUploadedPk(updatedCredentials);
	}

	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public List<Credentials> read() {
		// Public credentials come first, then personal ones. Each block is sorted by account name
		// on its own, not the list as a whole.
		List<Credentials> result = new ArrayList<>();
		if (hasManageOrAssignPublicCredentialsPermission()) {
			result.addAll(repository.findByScopeOrderByAccountNameAsc(AccountScope.PUBLIC));
		}
		result.addAll(repository.findByScopeAndCreatorOrderByAccountNameAsc(AccountScope.PERSONAL, authorizationService.readLoggedInUser()));
		
		return result;
	}

	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_GLOBAL_ACCOUNTS')")
	@Override
	public List<Credentials> readPublic() {
		return repository.findByScopeOrderByAccountNameAsc(AccountScope.PUBLIC);
	}
	
	@Transactional
	@PermitAll
	@Override
	public void delete(long id) {
		// Missing or invisible credentials make this call a silent no-op.
		Credentials credentialsToDelete = credentialsReaderService.readById(id);
		if (credentialsToDelete != null) {
			verifyManagePermission(credentialsToDelete);
			onDelete(credentialsToDelete);
			removeCredentialsFromEndpoints(id);
			this.repository.delete(credentialsToDelete);
			// Flushing runs the delete immediately, so a database failure surfaces before the
			// deletion is logged.
			this.repository.flush();
			credentialsLogService.logDelete(credentialsToDelete);
		}
	}

	/**
	 * Skips the reader lookup and the manage-permission check, so the caller must authorize the
	 * deletion.
	 */
	private void delete(Credentials credentials) {
		if (credentials!= null) {
			onDelete(credentials);
			removeCredentialsFromEndpoints(credentials.getId());
			this.repository.delete(credentials);
			this.repository.flush();
			credentialsLogService.logDelete(credentials);
		}
		
	}
	
	/**
	 * Throws IllegalArgumentException with a localized message whenever readById gives null, which
	 * covers both missing and hidden credentials.
	 */
	private Credentials readByIdAndVerifyExistence(long id) {
		Credentials result = credentialsReaderService.readById(id);
		if (result == null) {
			throw new IllegalArgumentException(Messages.message("credentialsService_accountDoesNotExist"));
		}
		
		return result;
	}
	
	private void storeSimpleCommonFields(Credentials actual, Credentials update) {
		actual.setActive(update.isActive());
		actual.setUserName(update.getUserName());
		actual.setAccountName(update.getAccountName());
	}
	
	/**
	 * Returns null when no key was uploaded under this id or uuid.
	 */
	private SecureString getUploadedPrivateKey(Credentials credentials) {
		String uploadedPrivateKeyId = getUploadedPrivateKeyId(credentials.getId(), credentials.getUuid());
		return this.uploadedKeys.get(uploadedPrivateKeyId);
	}

	private void onDelete(Credentials credentials) {
		if (callbacks != null) {
			for(CredentialsCallback callback: callbacks) {
				callback.onDelete(credentials);
			}
		}
	}

	/**
	 * Clears the credentials reference on each endpoint server returned for this id, so no
	 * endpoint keeps pointing at the removed row.
	 */
	private void removeCredentialsFromEndpoints(Long id) {
		List<EndpointServer> vms = endpointService.readByCredentialsId(id);
		for(EndpointServer vm : vms) {
			vm.setCredentials(null);
		}
	}
	
	private String getUploadedPrivateKeyId(Long credentialsId, String uuid) {
		if (credentialsId != null) {
			return credentialsId.toString();
		}
		
		return uuid;
		
	}
	
	/**
	 * An invalid key is logged at warn level and reported with valid set to false. Encrypted is
	 * set only when JSch finds the key encrypted.
	 */
	private KeyInfo createKeyInfo(String key) {
		KeyInfo info = new KeyInfo();
		
		try {
			JSch jsch = new JSch();
			KeyPair keyPair = KeyPair.load(jsch, key.getBytes(), null);
			
			if (keyPair.isEncrypted()) {
				info.setEncrypted(true);
			}

			info.
				setSnapshot(ModelHelper.getSshKeySnapshot(key)).
				setValid(true);
		} catch (JSchException e) {
			logger.warn("An error occurred while processing uploaded ssh key: " + e.getMessage());
			info.setValid(false);
		}
		return info;
	}
	
	private boolean hasManagePublicCredentialsPermission() {
		return authorizationService.hasPermission(Permission.MANAGE_GLOBAL_ACCOUNTS);
	}

	private void verifyManagePermission(Credentials credentials) {
		// Only public credentials need a permission here; access to personal ones is already
		// limited by the reader returning null for anyone but the creator.
		if (AccountScope.PUBLIC.equals(credentials.getScope()) && !hasManagePublicCredentialsPermission()) {
			throw new AccessDeniedException("Managing public accounts requires the " + Permission.MANAGE_GLOBAL_ACCOUNTS + " permission");
		}
	}
	private boolean hasManageOrAssignPublicCredentialsPermission() {
		return authorizationService.hasPermission(Permission.MANAGE_GLOBAL_ACCOUNTS) ||
			   authorizationService.hasPermission(Permission.ASSIGN_GLOBAL_ACCOUNTS);
	}
	
	
	private void verifyPermissions(Credentials credentials) {
		// Creating public credentials needs MANAGE_GLOBAL_ACCOUNTS, and then the name must be free
		// in the target scope.
		if (credentials.getScope().equals(AccountScope.PUBLIC) && !hasManagePublicCredentialsPermission()) {
			throw new AccessDeniedException(Messages.message("credentialsService_cannotCreateWithoutPublicPermission"));
		}
		
		// account name must be unique
		verifyAccountNameNotExists(credentials.getAccountName(), credentials.getScope());
	}

	/**
	 * Personal names must be unique per creator, and public names across all public credentials.
	 * For example, two users may each own a personal account named "build", but a second public
	 * "build" is rejected with IllegalArgumentException.
	 */
	private void verifyAccountNameNotExists(String accountName, AccountScope scope) {
		Credentials credentials;
		
		switch (scope) {
			case PERSONAL: credentials = repository.findByAccountNameAndScopeAndCreator(accountName, scope, authorizationService.readLoggedInUser()); break;
			case PUBLIC: credentials = repository.findByAccountNameAndScope(accountName, scope); break;
			default: throw new IllegalStateException("Unsupported account scope was encountered: " + scope);
		}
		
		
		
		if (credentials != null) {
			throw new IllegalArgumentException(Messages.message("credentialsService_accountNameBusy", accountName));
		}
	}
	
}
