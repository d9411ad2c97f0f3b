/*
 * Spring Data JPA repository for LdapServer keyed by Long id. Its derived queries match the domain
 * ignoring case, either exactly or by prefix.
 */
package com.branovia.core.ldap.repositories;

import com.branovia.model.LdapServer;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LdapServerRepository extends JpaRepository<LdapServer, Long> {

    LdapServer findByDomainIgnoreCase(String domain);

    Collection<LdapServer> findByDomainIgnoreCaseStartingWith(String domain);
}
