/*
 * Spring Data repository for LDAP groups; each query here is derived from its method name, with no
 * hand-written query.
 */
package com.branovia.core.authorization.repositories;

import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LdapGroupRepository extends JpaRepository<LdapGroup, Long> {

	/**
	 * Matches the group name case-insensitively, but only within the given LDAP server.
	 */
	LdapGroup findByNameIgnoreCaseAndLdapServer(String name, LdapServer ldapServer);

	Collection<LdapGroup> findDistinctByIsExplicit(boolean isExplicit);

	List<LdapGroup> 	findByToolsContaining(String tool);

	List<LdapGroup> findByLdapServer(LdapServer ldapServer);
}
