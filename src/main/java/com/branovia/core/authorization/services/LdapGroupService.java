/*
 * Declares creating and reading LDAP groups by id or by server and name, updating their roles,
 * deleting their rights or a tool, and checking a collection of groups for admin.
 */
package com.branovia.core.authorization.services;

import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;

import java.util.Collection;
import java.util.List;

public interface LdapGroupService {

    void updateRoles(long ldapGroupId, long... roleIds);

    LdapGroup create(LdapServer ldapServer, String name);

    List<LdapGroup> createOrRead(LdapServer ldapServer, String... names);

    LdapGroup readById(long id);

    LdapGroup readByLdapAndName(LdapServer ldapServer, String name);

    LdapGroup readByIdAndVerifyExistence(long id);

    void deleteAllRights(long ldapGroupId);

    Collection<LdapGroup> readAllExplicit();

    boolean isAnyGroupOfAdmin(Collection<LdapGroup> ldapGroups);

    void deleteTool(String toolName);
}
