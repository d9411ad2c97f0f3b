/*
 * Declares the application user operations: creating users from LDAP or Azure attributes, reading
 * them by id, name, email, status or LDAP user, deleting them, and keeping roles, scopes, admin
 * flags and enabled state in line with group changes. Extending Spring Security's
 * UserDetailsService means the same service must also load users by user name for authentication,
 * alongside the email-based loadUserByEmail.
 */
package com.branovia.core.users.services;

import com.branovia.core.users.dtos.MinimalUserDto;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.UserStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public interface NewUserService extends UserDetailsService {

    /**
     * Role ids are varargs, so a call with no ids passes an empty array rather than null.
     */
    void updateRoles(long userId, long... roleIds);

    List<MinimalUserDto> getMinimalByNotDeleted();

    AppUser createByLdapUser(String samAccountName, long ldapServerId);

    AppUser readFirstAdminUser();

    AppUser readByIdAndVerifyExistence(long id);

    AppUser readByUserName(String userName);

    AppUser readByUserNameIncludingDeleted(String userName);

    List<AppUser> readActive();

    AppUser readByLdapUser(LdapUser ldapUser);

    AppUser readInternalByEmail(String email);

    /**
     * Email-based counterpart to the inherited loadUserByUsername, returning Spring Security
     * UserDetails.
     */
    UserDetails loadUserByEmail(String username);

    void deleteByLdap(LdapServer ldapServer, AppUser appUser);

    /**
     * @param id       id of the user to delete
     * @param initator user who initiated the operation
     */
    void delete(long id, AppUser initator);

    List<AppUser> searchByUsernameOrNameIgnoreCase(String text, int limit);

    void deleteTool(String username, boolean onlyFas);

    void acceptLicense(AppUser initator);

    /**
     * Statuses are varargs; calling with none passes an empty array.
     */
    List<AppUser> readByStatusIn(UserStatus... statusValues);


    /**
     * Set the last login date
     */
    void updateLastLoginDate(Long userId);

    void clearAfterLdapGroupDeleting();

    void updateIsAdminAfterGroupPermissionChange();

    void enableUserAfterGroupEnabling(long groupId);

    void disableUserAfterGroupDisabling(long groupId);

    LdapUser testDomainUserExistenceAndPersist(String displayName);

    LdapGroup testDomainGroupExistenceAndPersist(String displayName, String samAccountName);

    void updateUserScopes(List<String> scopes, long id);

    void updateGroupScopes(ArrayList<String> scopes, long id);

    AppUser createOrUpdateAzureUser(Map<String, Object> attributes,
                                    List<AppUser> unfitAzureUsers);

    int deleteOrphanedUsersForAzureGroup(AppUser groupUser, AppUser initiator);
}
