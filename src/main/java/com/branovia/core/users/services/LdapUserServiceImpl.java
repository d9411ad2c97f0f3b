/*
 * Manages LDAP user records that belong to an LDAP server, and every method requires the
 * MANAGE_USERS authority. Lookups by server id first resolve the server through
 * LdapServerReadService, then query LdapUserRepository within that server, so a name is never
 * matched on another server. Creation deduplicates on the object SID, and
 * readByIdAndVerifyExistence turns a missing record into an IllegalArgumentException while the
 * other reads return null.
 */
package com.branovia.core.users.services;

import com.branovia.core.ldap.services.LdapServerReadService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.repositories.LdapUserRepository;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class LdapUserServiceImpl implements LdapUserService {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private LdapUserRepository ldapUserRepository;
	private LdapServerReadService ldapServerReadService;

	/**
	 * @param ldapUserRepository the ldapUserRepository to set
	 */
	@Autowired
	public void setLdapUserRepository(LdapUserRepository ldapUserRepository) {
		this.ldapUserRepository = ldapUserRepository;
	}
	
	/**
	 * @param ldapServerReadService the ldapServerReadService to set
	 */
	@Autowired
	public void setLdapServerReadService(LdapServerReadService ldapServerReadService) {
		this.ldapServerReadService = ldapServerReadService;
	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser createIfNotDuplicate(long ldapServerId, LdapUser user) {
		// Find the ldap server
		final LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(ldapServerId);
		// Linking the server before the lookup and save means a newly saved user points to the
		// server given by id; the caller's object is changed even when a duplicate is found.
		user.setLdapServer((ldapServer));
		
		// Check if the ldap user already exist
		LdapUser persisted = ldapUserRepository.findByLdapServerAndObjectSid(ldapServer, user.getObjectSid());
		// An existing record with the same SID on this server is returned as is, and the fields of
		// the passed user are not merged into it.
		if (persisted == null) {
			persisted = ldapUserRepository.save(user);
		}
		return persisted;
	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public void delete(final long id) {
		ldapUserRepository.deleteById(id);
	}

	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser readByIdAndVerifyExistence(long id) {
		// Called on this instance, so the annotations on read are not applied again through the
		// Spring proxy; this method's own transaction and authority check cover it.
		LdapUser ldapUser = read(id);
		if (ldapUser == null) {
			String msg = Messages.message("service_cant_find_ldap_user");
			// The guard skips building the concatenated message when warnings are not logged; the
			// exception carries the localized text, while the log keeps the id.
			if (logger.isWarnEnabled()) {
				logger.warn("Couldn't find LDAP user with id " + id);
			}
			throw new IllegalArgumentException(msg);
		}
		return ldapUser;
	}
	
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser read(long id) {
		// Returns null rather than throwing when no row has this id.
		return ldapUserRepository.findById(id).orElse(null);
	}

	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser readBySamAccountName(long ldapServerId, String samAccountName) {
		// Find the LDAP server
		final LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(ldapServerId);
		
		return ldapUserRepository.findByLdapServerAndSamAccountNameIgnoreCase(ldapServer, samAccountName);
		
	}
	
	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser readByUserPrincipalName(long ldapServerId, String userPrincipalName) {
		// Find the LDAP server
		final LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(ldapServerId);
		
		return ldapUserRepository.findByLdapServerAndUserPrincipalNameIgnoreCase(ldapServer, userPrincipalName);
	}
	
	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public LdapUser readByDistinguishedName(long ldapServerId, String distinguishedName) {
		// Find the LDAP server
		final LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(ldapServerId);
		
		return ldapUserRepository.findByLdapServerAndDistinguishedNameIgnoreCase(ldapServer, distinguishedName);
	}

	@Transactional(readOnly = true)
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	public Collection<LdapUser> readByLdapServer(long ldapServerId) {
		// Find the LDAP server
		final LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(ldapServerId);
		
		return ldapUserRepository.findByLdapServer(ldapServer);
	}
}
