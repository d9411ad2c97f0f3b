/*
 * Loads one credentials entity by id and returns null when the logged-in user may not see it.
 * Personal credentials are visible only to their creator. Public ones are visible only to users
 * holding the manage or assign permission for global accounts.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.credentials.repositories.CredentialsRepository;
import com.branovia.model.Credentials;
import com.branovia.model.shared.Permission;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A default implementation of the {@code CredentialsReaderService}
 * 
 *
 */
@Service
public class CredentialsReaderServiceImpl implements CredentialsReaderService {

	@Autowired
	private CredentialsRepository repository;
	@Autowired
	private AuthorizationService authorizationService;
	
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public Credentials readById(long credId) {
		// A missing row and a forbidden one both give null, so callers cannot tell them apart.
		Credentials result = repository.findById(credId).orElse(null);
		if (result != null) {
			// A null scope makes this switch throw NullPointerException; any scope other than the
			// two handled raises IllegalStateException.
			switch (result.getScope()) {
				case PERSONAL:
					if (!authorizationService.readLoggedInUser().equals(result.getCreator())) {
						result = null;
					}
					break;
				case PUBLIC:
					if (!hasManageOrAssignPublicCredentialsPermission()) {
						result = null;
					}
					break;
				default: throw new IllegalStateException("An unsupported account scope was encountered: " + result.getScope());
			}
		}
		
		return result;
	}
	
	private boolean hasManageOrAssignPublicCredentialsPermission() {
		return authorizationService.hasPermission(Permission.MANAGE_GLOBAL_ACCOUNTS) ||
			   authorizationService.hasPermission(Permission.ASSIGN_GLOBAL_ACCOUNTS);
	}
	
	
}
