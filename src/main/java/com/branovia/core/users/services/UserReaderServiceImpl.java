/*
 * Reads a user by id, returning null when absent; when fetchRoles is true it touches the user's
 * roles and each group's roles inside the read-only transaction so those collections are loaded
 * before the entity leaves it.
 */
package com.branovia.core.users.services;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A wrapper for the AppUserRepository.
 *
 */
@Service
public class UserReaderServiceImpl implements UserReaderService {

	@Autowired
	private AppUserRepository userRepository;
	
	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public AppUser readById(long id, boolean fetchRoles) {
		AppUser appUser = userRepository.findById(id).orElse(null);
		if (appUser != null && fetchRoles) {
			// size() forces a lazily mapped collection to load now; without it, reading the roles
			// after the transaction closes can fail.
			appUser.getRoles().size(); // Fetch roles
			appUser.getGroups().forEach(g -> g.getRoles().size()); // Fetch groups and their roles
		}
		return appUser;
	}

}
