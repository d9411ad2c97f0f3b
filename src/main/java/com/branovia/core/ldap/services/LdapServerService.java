/*
 * Contract for managing stored LDAP server definitions. It offers lookups by id or domain prefix,
 * each with a verifying variant, plus create, update, delete, query-engine search, password
 * replacement, and enabling or disabling by id.
 */
package com.branovia.core.ldap.services;

import com.branovia.model.LdapServer;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;

public interface LdapServerService {

    LdapServer readById(long id);

    LdapServer readByIdAndVerifyExistence(long id);

    List<LdapServer> read();

    LdapServer readByDomainPrefix(String domainPrefix);

    LdapServer readByDomainPrefixAndVerifyExistence(String domainPrefix);

    void delete(LdapServer entity);

    LdapServer create(LdapServer entity);

    void update(LdapServer entity);

    SearchResult<LdapServer> search(JsonQuery jsonQuery);

    void updatePassword(Long id, String password);

    void enable(long id);

    void disable(long id);

}
