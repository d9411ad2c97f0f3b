/*
 * Returns the non-deleted user named Policy Manager, matched case-insensitively, and caches it in
 * a field of this singleton service; DependsOn makes Spring create the systemUserDataInitializer
 * bean before this one.
 */
package com.branovia.core.users.services;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Returns the system user which is used for automated actions.
 *
 */
@Service
@DependsOn("systemUserDataInitializer")
public class SystemUserServiceImpl implements SystemUserService {

	private AppUser policyUser;
	@Autowired
	private AppUserRepository userRepository;
	
	@Transactional(readOnly = true)
	@PermitAll
	public AppUser readSystemUser() {
		// A null result is not cached, so the query repeats on each call until the user exists;
		// after that, every caller gets the instance loaded by the first successful call.
		if (policyUser == null) {
			policyUser = userRepository.findByUsernameIgnoreCaseAndStatusNot("Policy Manager", UserStatus.DELETED);
		}
		return policyUser;
	}
}
