/*
 * Serves REST endpoints that create, read, update, enable, disable and delete local users,
 * directory (LDAP) users and groups, and Azure group accounts. Request DTOs are turned into models
 * by UserConverter and saved through UserService or NewUserService. Access rights are applied
 * afterwards: either the admin flag alone, or the admin flag cleared and roles, tools and scopes
 * replaced. Role names are resolved to ids by toRoleIds, which rejects unknown names. Checked
 * conflicts from saving a user (busy user name or email, weak password) are rethrown as
 * EntityExistsException carrying only the exception's simple class name.
 */
package com.branovia.core.users.controllers;

import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.dtos.LDapGroupDto;
import com.branovia.core.users.dtos.LdapUserDto;
import com.branovia.core.users.dtos.MinimalUserDto;
import com.branovia.core.users.dtos.UserDto;
import com.branovia.core.users.dtos.UserTableDto;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.service.UserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every field is injected by Spring, and the controller keeps no other state, so each request
 * works only through these services.
 */
@RestController
@RequestMapping
public final class UserController {

    @Autowired
    private UserService userService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private NewUserService newUserService;

    @Autowired
    private UserReaderService userReaderService;

    @Autowired
    private UserConverter userConverter;

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private LdapGroupService ldapGroupService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private ToolService toolService;


    /**
     * Lists minimal data for users not marked deleted, dropping the entry whose id is 3 from the
     * result.
     */
    @RequestMapping(value = "/experimental/users", method = RequestMethod.GET)
    public List<MinimalUserDto> readNotDeletedMinimalUsers() {
        return newUserService.getMinimalByNotDeleted()
                .stream()
                .filter(user -> user.getId() != 3L)
                .collect(Collectors.toList());
    }

    @GetMapping("/experimental/users/all")
    public List<UserTableDto> getAll() {
        // Builds one table from two sources. Active users other than the one named "Policy
        // Manager" come first, each with its own scopes. They are followed by every group from
        // readAllExplicit, each with the group's scopes.
        final List<UserTableDto> all = new ArrayList<>();
        // Tool names are read once and passed to every row conversion, where admin rows show this
        // full list instead of their own tools.
        final List<String> allTools = toolService.readNames();

        newUserService
                .readActive()
                .stream().filter(user -> !"Policy Manager".equals(user.getUsername()))
                .forEach(user -> {
                    final Collection<Scope> scopes = scopeService.readByUserId(user.getId());
                    all.add(userConverter.toUserTableDto(user, scopes, allTools));
                });

        ldapGroupService.readAllExplicit().forEach(ldapGroup -> {
            final Collection<Scope> scopes = scopeService.readByGroupId(ldapGroup.getId());
            all.add(userConverter.toUserTableDto(ldapGroup, scopes, allTools));
        });

        return all;
    }

    @PostMapping("/experimental/users")
    public ResponseEntity<UserDto> createInner(@RequestBody UserDto userDto) {
        try {
            // Validate.notNull throws IllegalArgumentException when the first name, last name,
            // user name, email or password is null, so nothing is written for such a request.
            validate(userDto);

            final AppUser userToCreate = userConverter.toModel(userDto);
            final long createdUserId = userService.createUser(userToCreate).getId();

            // Access is applied only after creation because it is keyed on the generated id.
            updateUserAccess(userDto, createdUserId);

            // The user is reread so the 201 response shows the stored roles and tools rather than
            // the request's copy.
            final AppUser createdUser = userReaderService.readById(createdUserId, true);
            return new ResponseEntity<>(userConverter.toDto(createdUser), HttpStatus.CREATED);

        } catch (  UsernameBusyException |
                WeakPasswordException |
                EmailBusyException e) {
            // Only the class name reaches the caller, e.g. "EmailBusyException".
            throw new EntityExistsException(e.getClass().getSimpleName());
        }
    }

    @PutMapping("/experimental/users")
    public UserDto updateInner(@RequestBody UserDto userDto) throws BadUserNameException, ElementNotFoundException {
        // Unlike creation, no field validation runs here; BadUserNameException and
        // ElementNotFoundException propagate unwrapped.
        final AppUser userToUpdate = userConverter.toModel(userDto);
        try {
            userService.updateUser(userToUpdate);
            updateUserAccess(userDto, userToUpdate.getId());
            final AppUser updatedUser = userReaderService.readById(userToUpdate.getId(), true);
            return userConverter.toDto(updatedUser);
        } catch (UsernameBusyException | EmailBusyException | WeakPasswordException e) {
            throw new EntityExistsException(e.getClass().getSimpleName());
        }
    }

    @DeleteMapping("/experimental/users/{id}")
    public void deleteUser(@PathVariable Long id) {
        // The logged-in user is read at request time and passed to the service together with the
        // target id.
        newUserService.delete(id, authorizationService.readLoggedInUser());
    }

    @GetMapping("/experimental/users/{id}")
    public UserDto getUser(@PathVariable Long id) {
        return userConverter.toDto(userReaderService.readById(id, true));
    }

    @GetMapping("/experimental/users/domain/group/{id}")
    public UserDto getDomainGroupUser(@PathVariable Long id) {
        // Group data is returned in the UserDto shape; for an admin group the tool list is every
        // tool name read below.
        final LdapGroup ldapGroup = ldapGroupService.readByIdAndVerifyExistence(id);
        final List<String> allTools = toolService.readNames();
        final Collection<Scope> scopes = scopeService.readByGroupId(ldapGroup.getId());
        return userConverter.toUserDto(ldapGroup, scopes, allTools);
    }

    @PatchMapping("/experimental/users/{id}/enable")
    public void enableUser(@PathVariable Long id) throws ElementNotFoundException {
        userService.changeUserEnable(id, true);
    }

    @PatchMapping("/experimental/users/{id}/disable")
    public void disableUser(@PathVariable Long id) throws ElementNotFoundException {
        userService.changeUserEnable(id, false);
    }

    @PatchMapping("/experimental/users/domain/group/{id}/enable")
    public void enableDomainGroup(@PathVariable Long id) {
        // The second argument is false on this path and on update, and true only in
        // createDomainGroup; the third sets the enabled state.
        authorizationService.updateEnableLdapGroup(id, false, true);
    }

    @PatchMapping("/experimental/users/domain/group/{id}/disable")
    public void disableDomainGroup(@PathVariable Long id) {
        authorizationService.updateEnableLdapGroup(id, false, false);
    }

    @DeleteMapping("/experimental/users/groups/{id}")
    public void deleteGroup(@PathVariable Long id) {
        // The group's rights are removed before clearAfterLdapGroupDeleting runs, so that call
        // sees the state left after the removal.
        ldapGroupService.deleteAllRights(id);
        newUserService.clearAfterLdapGroupDeleting();
    }

    @GetMapping("/experimental/users/domain/user/validate")
    public LdapUserDto validateAndPersistDomainUser(@RequestParam String userNameWithDomain) {
        // A single service call both checks the name and persists the LDAP user, so this GET
        // request writes data.
        final LdapUser ldapUser = newUserService.testDomainUserExistenceAndPersist(userNameWithDomain);
        return userConverter.toLDapUserDto(ldapUser);
    }

    @PostMapping("/experimental/users/domain/user")
    public void createDomainUser(@RequestBody UserDto userDto) throws ElementNotFoundException {
        final Long ldapId = userDto.getLdapId();
        // The app user is created first because access rights need both its LDAP user id and its
        // own id.
        final AppUser appUser = newUserService.createByLdapUser(userDto.getUserName(), ldapId);

        final long ldapUserId = appUser.getLdapUser().getId();
        updateDomainUserAccess(ldapUserId, appUser.getId(), userDto);

        // Enabled state, API access and the secured API key are set on the returned entity and
        // saved last through updateLdapUser.
        appUser.setEnabled(userDto.getEnabled());
        appUser.setApiAccessAllowed(userDto.getApiAccessAllowed());
        appUser.setApiAccessKey(secureStringService.secure(userDto.getApiAccessKey()));

        userService.updateLdapUser(appUser);
    }

    @PutMapping("/experimental/users/domain/user")
    public void updateDomainUser(@RequestBody UserDto userDto) throws ElementNotFoundException {
        // Looks the user up by name rather than id; the remaining steps match createDomainUser.
        final AppUser appUser = newUserService.readByUserName(userDto.getUserName());

        final long ldapUserId = appUser.getLdapUser().getId();
        updateDomainUserAccess(ldapUserId, appUser.getId(), userDto);

        appUser.setEnabled(userDto.getEnabled());
        appUser.setApiAccessAllowed(userDto.getApiAccessAllowed());
        appUser.setApiAccessKey(secureStringService.secure(userDto.getApiAccessKey()));

        userService.updateLdapUser(appUser);
    }


    @PostMapping("/experimental/users/domain/group")
    public void createDomainGroup(@RequestBody UserDto userDto) {
        // The group id is taken from ldapId here, whereas updateDomainGroup uses the DTO's id.
        long groupId = userDto.getLdapId();
        // An admin group gets only the admin flag; tools, roles and scopes from the DTO are
        // applied only to non-admin groups.
        if (userDto.isAdmin()) {
            authorizationService.updateLdapGroupToAdmin(groupId);
        } else {
            authorizationService.updateLdapGroupToNotAdmin(groupId);
            authorizationService.updateToolsOnLdapGroup(groupId, userDto.getToolNames().toArray(new String[0]));
            // toRoleIds throws IllegalArgumentException on an unknown role name, after the admin
            // flag and tools have already been changed.
            ldapGroupService.updateRoles(groupId, toRoleIds(userDto.getRoleNames()));
            newUserService.updateGroupScopes(new ArrayList<>(userDto.getScopeNames()), groupId);
        }
        // Runs after the group's rights change on either branch.
        newUserService.updateIsAdminAfterGroupPermissionChange();
        authorizationService.updateEnableLdapGroup(groupId, true, userDto.getEnabled());
    }

    @PutMapping("/experimental/users/domain/group")
    public void updateDomainGroup(@RequestBody UserDto userDto) {
        long groupId = userDto.getId();
        if (userDto.isAdmin()) {
            authorizationService.updateLdapGroupToAdmin(groupId);
        } else {
            authorizationService.updateLdapGroupToNotAdmin(groupId);
            authorizationService.updateToolsOnLdapGroup(groupId, userDto.getToolNames().toArray(new String[0]));
            ldapGroupService.updateRoles(groupId, toRoleIds(userDto.getRoleNames()));
            newUserService.updateGroupScopes(new ArrayList<>(userDto.getScopeNames()), groupId);
        }
        newUserService.updateIsAdminAfterGroupPermissionChange();
        authorizationService.updateEnableLdapGroup(groupId, false, userDto.getEnabled());
    }

    @PostMapping("/experimental/users/azure")
    public void createAzureUser(@RequestBody UserDto userDto) {
        // The converter builds the account with a random password, so the DTO needs none;
        // conflicts are wrapped as in createInner.
        final AppUser userToCreate = userConverter.getAppUserForAzureADGroup(userDto);
        try {
            final long createdUserId = userService.createUser(userToCreate).getId();
            updateUserAccess(userDto, createdUserId);
        } catch (UsernameBusyException | EmailBusyException | WeakPasswordException e) {
            throw new EntityExistsException(e.getClass().getSimpleName());
        }
    }

    @PutMapping("/experimental/users/azure")
    public void updateAzureUser(@RequestBody UserDto userDto) throws Exception {
        // The converter also generates a new random password for this model.
        final AppUser userToUpdate = userConverter.getAppUserForAzureADGroup(userDto);
        userService.updateUser(userToUpdate);
        // Access rights use the DTO's id, the same id the converter put on the model.
        updateUserAccess(userDto, userDto.getId());
    }

    @GetMapping("/experimental/users/domain/group/validate")
    public LDapGroupDto validateAndPersistDomainGroup(@RequestParam String groupNameWithDomain) {
        // Expects exactly one '@'. For example, "ops@dom" splits into account "ops" and domain
        // "dom". "ops" gives length 1, "a@b@c" gives length 3, and "ops@" gives length 1 because
        // split drops trailing empty strings; all three are rejected.
        final String[] groupInfo = groupNameWithDomain.split("@");
        if (groupInfo.length != 2)
            throw new IllegalArgumentException(Messages.message("ldap_not_domain_group", groupNameWithDomain));

        final String samAccountName = groupInfo[0];
        final String domain = groupInfo[1];

        final LdapGroup ldapGroup = newUserService.testDomainGroupExistenceAndPersist(samAccountName, domain);
        return userConverter.toLDapGroupDto(ldapGroup);
    }

    /**
     * Domain-user counterpart of updateUserAccess. The admin flag and tools are keyed by the LDAP
     * user id, while roles and scopes use the app user id. Conflict exceptions from role
     * assignment become EntityExistsException here, since the callers don't declare them.
     */
    private void updateDomainUserAccess(long ldapUserId, Long appUserId, UserDto userDto) {
        if (userDto.isAdmin()) {
            authorizationService.updateLdapUserToAdmin(ldapUserId);
        } else {
            try {

                authorizationService.updateLdapUserToNotAdmin(ldapUserId);
                addRolesToUser(userDto, appUserId);
                authorizationService.updateToolsOnLdapUser(ldapUserId, userDto.getToolNames().toArray(new String[0]));
                newUserService.updateUserScopes(new ArrayList<>(userDto.getScopeNames()), appUserId);

            } catch (UsernameBusyException | EmailBusyException e) {
                throw new EntityExistsException(e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Admins get only the admin flag. Otherwise the flag is cleared and roles, scopes and tools
     * are replaced from the DTO in that order, so the DTO's role, scope and tool collections must
     * be non-null.
     */
    private void updateUserAccess(UserDto userDto, long userId) throws UsernameBusyException, EmailBusyException {
        if (userDto.isAdmin()) {
            authorizationService.updateUserToAdmin(userId);
        } else {
            authorizationService.updateUserToNotAdmin(userId);
            addRolesToUser(userDto, userId);
            newUserService.updateUserScopes(new ArrayList<>(userDto.getScopeNames()), userId);
            addToolsToUser(userDto, userId);
        }
    }

    private void addRolesToUser(UserDto userDto, long userId) throws UsernameBusyException, EmailBusyException {
        // All names are resolved before updateRoles is called, so an unknown name leaves the
        // user's roles unchanged.
        final long[] roleIds = toRoleIds(userDto.getRoleNames());
        newUserService.updateRoles(userId, roleIds);
    }

    private void addToolsToUser(UserDto userDto, long userId) {
        String[] toolNamesArray = userDto.getToolNames().toArray(new String[0]);
        authorizationService.updateToolsOnUser(userId, toolNamesArray);
    }

    private long[] toRoleIds(Collection<String> roleNames) {
        // The array is sized to the collection and filled in iteration order, e.g. ["A","B"] gives
        // [id of A, id of B]; an empty collection gives an empty array.
        final long[] result = new long[roleNames.size()];
        int i = 0;
        for (final String roleName : roleNames) {
            final Role foundRole = roleService.readByName(roleName);
            // readByName returning null for a name stops the whole conversion.
            if (foundRole == null) {
                throw new IllegalArgumentException("No such role \"" + roleName + "\".");
            }
            result[i++] = foundRole.getId();
        }
        return result;
    }

    /**
     * Checks only for null, so empty strings pass.
     */
    private void validate(UserDto userDto) {
        Validate.notNull(userDto.getFirstName(), Messages.message("user.validation.missing.firstName"));
        Validate.notNull(userDto.getLastName(), Messages.message("user.validation.missing.lastName"));
        Validate.notNull(userDto.getUserName(), Messages.message("user.validation.missing.userName"));
        Validate.notNull(userDto.getEmail(), Messages.message("user.validation.missing.email"));
        Validate.notNull(userDto.getPassword(), Messages.message("user.validation.missing.password"));
    }

    @GetMapping(value = {"/rest-api/users", "/rest-api/users/v1"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public List<UserDto> readUsers() {
        // Both the unversioned path and the v1 path return the same list: each active user
        // converted with toDto.
        return userService.getActiveUsers(user -> userConverter.toDto(user));
    }
}
