/*
 * Spring Data JPA repository for LdapUser records, where every lookup is scoped to one LdapServer;
 * the derived queries match names case-insensitively but the object SID exactly, and single-result
 * finders return null when nothing matches.
 */
package com.branovia.core.users.repositories;

import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LdapUserRepository extends JpaRepository<LdapUser, Long> {
	LdapUser findByLdapServerAndUserPrincipalNameIgnoreCase(LdapServer ldapServer, String userPrincipalName);

	LdapUser findByLdapServerAndSamAccountNameIgnoreCase(LdapServer ldapServer, String samAccountName);

	LdapUser findByLdapServerAndDistinguishedNameIgnoreCase(LdapServer ldapServer, String distinguishedName);
	
	LdapUser findByLdapServerAndObjectSid(LdapServer ldapServer, String objectSid);

	Collection<LdapUser> findByLdapServer(LdapServer ldapServer);
}
