/*
 * Declares reading the permissions of a user or an LDAP group, and checking either of them against
 * one or more permissions passed as varargs.
 */
package com.branovia.core.authorization.services;

import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.shared.Permission;

import java.util.Collection;

public interface PermissionService {
    Collection<Permission> readPermissions(AppUser user);

    Collection<Permission> readPermissions(LdapGroup ldapGroup);

    boolean hasPermissions(AppUser user, Permission... permissions);

    boolean hasPermissions(LdapGroup ldapGroup, Permission... permissions);
}
