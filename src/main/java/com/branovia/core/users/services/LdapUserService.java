/*
 * Declares how LDAP users are created, deleted and looked up; lookups by account, principal or
 * distinguished name, and the full listing, are scoped to an LDAP server id.
 */
package com.branovia.core.users.services;

import com.branovia.model.LdapUser;

import java.util.Collection;

public interface LdapUserService {

    LdapUser createIfNotDuplicate(long ldapServerId, LdapUser ldapUser);

    void delete(long id);

    LdapUser readByIdAndVerifyExistence(long id);

    LdapUser read(long id);

    LdapUser readBySamAccountName(long ldapServerId, String samAccountName);

    LdapUser readByUserPrincipalName(long ldapServerId, String userPrincipalName);

    LdapUser readByDistinguishedName(long ldapServerId, String distinguishedName);

    Collection<LdapUser> readByLdapServer(long ldapServerId);
}
