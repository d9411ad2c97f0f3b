/*
 * Declares the authorization operations: reading the logged-in user, checking a permission or
 * admin status, and updating admin status and tool rights on users, LDAP groups and LDAP users,
 * plus deleting a tool and enabling or disabling an LDAP group.
 */
package com.branovia.core.authorization.services;

import com.branovia.model.AppUser;
import com.branovia.model.shared.Permission;

public interface AuthorizationService {

    AppUser readLoggedInUser();

    boolean hasPermission(Permission permission);

    boolean isSystemUser();

    boolean isAdmin();

    boolean isAdmin(AppUser appUser);

    boolean canManageTools(String... toolNames);

    boolean canManageSomeBranovia();

    void updateUserToNotAdmin(long userId);

    void updateUserToAdmin(long userId);

    void updateToolsOnUser(long userId, String... toolNames);

    void updateLdapGroupToNotAdmin(long ldapGroupId);

    void updateLdapGroupToAdmin(long ldapGroupId);

    void updateToolsOnLdapGroup(long ldapGroupId, String... toolNames);

    void updateLdapUserToNotAdmin(long ldapUserId);

    void updateLdapUserToAdmin(long ldapUserId);

    void updateToolsOnLdapUser(long ldapUserId, String... toolNames);

    void deleteTool(String toolName);

    void updateEnableLdapGroup(long ldapGroupId, boolean enabled, boolean updateRights);
}
