/*
 * Manages application user accounts. It creates local and LDAP-backed users, including a one-time
 * bootstrap admin, and updates their details, password, API access and enabled flag. It also lists
 * active users together with explicit LDAP groups shown as user-like rows. Creation goes through
 * createUserInner, which checks uniqueness, validates local users, encodes the password and
 * persists a new AppUser. Updates read the stored entity, audit the differences in
 * logUpdateChanges, and only then copy fields over in setCommonUserDetails. The update methods
 * change the entity returned by the reader and make no explicit save call.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Joiner;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.users.dtos.UpdatedUserInfoDto;
import com.branovia.core.users.dtos.UserDto;
import com.branovia.core.users.events.UserUpdateEvent;
import com.branovia.core.users.events.UserUpdateEvent.FIELD;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.core.users.utils.UserValidator;
import com.branovia.dao.LdapGroupDao;
import com.branovia.dao.LdapUserDao;
import com.branovia.dao.UserDetailsDao;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.shared.UserStatus;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.utils.StringUtils;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Strings.nullToEmpty;
import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.management.securestrings.entities.SecureString.isNullOrEmpty;
import static com.branovia.model.shared.LogLevel.AUDIT;
import static com.branovia.model.shared.UserStatus.IMPLICIT;
import static com.branovia.model.shared.UserStatus.NON_DELETABLE;
import static java.lang.Boolean.TRUE;
import static org.springframework.util.CollectionUtils.isEmpty;

@Service
public class UserServiceImpl implements UserService {

    /**
     * A submitted API key whose read value equals this mask counts as unchanged: setApiAccess
     * keeps the stored key, and isApiKeyChanged reports no change.
     */
    private static final String NEW_API_KEY_MASKED = "********";
    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    private LdapGroupDao groupDao;
    @Autowired
    private LdapUserDao ldapUserDao;
    @Autowired
    private UserDetailsDao userDao;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private LogService logService;
    @Autowired
    private UserValidator userValidator;
    @Autowired
    private NewUserService userService;
    @Autowired
    private UserReaderService userReaderService;
    @Autowired
    private StringUtils stringUtils;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private ToolVersionService toolVersionService;
    @Autowired
    private LdapGroupService ldapGroupService;

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private PasswordValidator passwordValidator;


    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public AppUser createUser(AppUser appUser) throws UsernameBusyException, EmailBusyException, WeakPasswordException {
        // Passes admin=false, so users created through this method are never admins, whatever
        // admin flag the input carries.
        AppUser user = createUserInner(appUser, false);
        logService.log(AUDIT, message("logs_UserService_createUser", user.toString()), null, authorizationService.readLoggedInUser());
        return user;
    }

    @Override
    @Transactional
    //Security is disabled here
    public AppUser createFirstUser(AppUser appUser) throws UsernameBusyException, EmailBusyException, WeakPasswordException {
        // The guard throws IllegalStateException as soon as a non-deletable user (other than the
        // policy manager) exists or any login has been counted, so the bootstrap can succeed at
        // most until one of those appears.
        if (!isAllowedToCreateFirstUserInternal()) {
            logger.warn("Someone tried to create a first user even though system is already initialized.");
            throw new IllegalStateException("The system has already been initialized.");
        }
        // createUserInner does not copy the admin flag from its input; the new user becomes an
        // admin through the true argument below. The NON_DELETABLE status is copied, and it also
        // makes the user enabled.
        appUser.setStatus(NON_DELETABLE);
        appUser.setAdmin(true);
        AppUser user = createUserInner(appUser, true);
        // The created user is passed as the actor of the audit entry instead of
        // authorizationService.readLoggedInUser().
        logService.log(AUDIT, message("logs_UserService_createFirstUser", user.toString()), null, user);
        return user;
    }

    @Override
    @Transactional(readOnly = true)
    //Security is disabled here
    public boolean isAllowedToCreateFirstUser() {
        return isAllowedToCreateFirstUserInternal();
    }

    private boolean isAllowedToCreateFirstUserInternal() {
        // Both checks must find nothing: zero non-deletable users but one recorded login still
        // gives false, and the login count is not queried at all once an admin exists.
        long numAdmins = userDao.getNonDeletableUsersCountExceptPolicyManager();
        if (numAdmins > 0) {
            return false;
        }
        boolean haveSuccessfulLogins = logService.countLogins() > 0;
        return !haveSuccessfulLogins;
    }

    private AppUser createUserInner(AppUser appUser, boolean admin) throws UsernameBusyException, EmailBusyException, WeakPasswordException {
        // The username must be free for every user, but a busy email is rejected only for local
        // users, so an LDAP user may share an internal user's email.
        if (userService.readByUserName(appUser.getUsername()) != null) throw new UsernameBusyException();
        if (userService.readInternalByEmail(appUser.getEmail()) != null && !appUser.getLdapAuth()) throw new EmailBusyException();

        // A new entity is built instead of persisting the input, so only the fields copied below
        // and the encoded password are carried over; the input's id, groups and anything else are
        // not.
        AppUser user = new AppUser();

        // LDAP users skip name and email validation and get no password.
        if (!appUser.getLdapAuth()) {
            validateLocalUser(appUser);
            setupPassword(user, appUser.getPassword());
        }
        user.setEmail(appUser.getEmail());
        user.setFirstName(appUser.getFirstName());
        user.setLastName(appUser.getLastName());
        user.setUsername(appUser.getUsername());
        setApiAccess(appUser, user);
        user.setLdapAuth(appUser.getLdapAuth());
        user.setLdapUser(appUser.getLdapUser());

        // A null status defaults to ACTIVE. Only ACTIVE and NON_DELETABLE give an enabled user, so
        // a user created as IMPLICIT starts disabled.
        UserStatus status = appUser.getStatus() == null ? UserStatus.ACTIVE : appUser.getStatus();
        user.setStatus(status);
        user.setEnabled(UserStatus.ACTIVE == status || UserStatus.NON_DELETABLE == status);
        user.setAdmin(admin);
        user.setType(appUser.getType());

        userDao.persist(user);

        return user;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(rollbackFor = Exception.class)
    public void updateUser(AppUser appUser)
            throws ElementNotFoundException, EmailBusyException, WeakPasswordException {
        // The branch follows the incoming ldapAuth flag, not the flag stored on the existing user.
        if (appUser.getLdapAuth()) {
            updateLdapUser(appUser);
        } else {
            updateLocalUser(appUser);
        }
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(rollbackFor = Exception.class)
    public void updateLocalUser(AppUser appUser) throws ElementNotFoundException, EmailBusyException, WeakPasswordException {
        validateLocalUser(appUser);
        AppUser user = userReaderService.readById(appUser.getId(), false);
        if (user == null) throw new ElementNotFoundException();
        // The email counts as busy only when it belongs to a different user, so keeping one's own
        // email passes.
        AppUser userByEmail = userService.readInternalByEmail(appUser.getEmail());
        if (null != userByEmail && !userByEmail.equals(user)) {
            throw new EmailBusyException();
        }

        // Must run before setCommonUserDetails, which overwrites the stored entity. Afterwards
        // both sides would match, and neither the audit text nor the ENABLED field or API access
        // entries would be produced.
        logUpdateChanges(user, appUser);
        setCommonUserDetails(appUser, user);
        // A null or blank password keeps the stored hash. Otherwise the raw input is compared with
        // the stored encoded value: sending back the stored hash unchanged is a no-op, and any
        // other value is strength-checked and encoded.
        if (appUser.getPassword() != null && appUser.getPassword().trim().length() > 0) {
            boolean isPasswordModified = !appUser.getPassword().equals(user.getPassword());
            if (isPasswordModified) {
                setupPassword(user, appUser.getPassword());
            }
        }
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(rollbackFor = Exception.class)
    public void updateLdapUser(AppUser appUser) throws ElementNotFoundException {
        AppUser user = userReaderService.readById(appUser.getId(), false);
        if (user == null) throw new ElementNotFoundException();
        // Only the LDAP user link is refreshed, by looking up its id. A null link on the input
        // leaves the stored one in place.
        if (appUser.getLdapUser() != null) {
            LdapUser ldapUser = ldapUserDao.get(appUser.getLdapUser().getId());
            user.setLdapUser(ldapUser);
        }

        logUpdateChanges(user, appUser);
        setCommonUserDetails(appUser, user);
    }

    private void logUpdateChanges(AppUser prevUser, AppUser currUser) {
    	// updatedFields only ever gains ENABLED; email, name and password changes reach the audit
    	// text but not the published event.
    	List<UserUpdateEvent.FIELD> updatedFields = new ArrayList<UserUpdateEvent.FIELD>();
        List<String> changes = new ArrayList<String>();
        if (!equal(prevUser.getEmail(), currUser.getEmail()))
            changes.add(message("user_profile_email_updated", nullToEmpty(currUser.getEmail())));

        if (!equal(prevUser.getFirstName(), currUser.getFirstName()))
            changes.add(message("user_profile_first_name_updated", nullToEmpty(currUser.getFirstName())));

        if (!equal(prevUser.getLastName(), currUser.getLastName()))
            changes.add(message("user_profile_last_name_updated", nullToEmpty(currUser.getLastName())));

        // Uses the same raw-versus-stored test as updateLocalUser, so a password change is logged
        // exactly when the password will be re-encoded.
        if (currUser.getPassword() != null && currUser.getPassword().trim().length() > 0
                && !currUser.getPassword().equals(prevUser.getPassword()))
            changes.add(message("user_profile_password_updated"));

        if (currUser.isEnabled() != prevUser.isEnabled()) {
            changes.add(message("user_profile_enabled_updated", String.valueOf(currUser.isEnabled())));
            updatedFields.add(FIELD.ENABLED);
        }

        // The audit entry is written only when something changed, but the event below is published
        // on every call, possibly with an empty field list.
        if (!changes.isEmpty())
            logService.log(AUDIT, message("user_profile_updated", prevUser.getUsername()),
                    Joiner.on("\n").join(changes), authorizationService.readLoggedInUser());

        UserUpdateEvent userUpdateEvent = new UserUpdateEvent(this, toUpdatedUserInfoDto(currUser),updatedFields);
        eventPublisher.publishEvent(userUpdateEvent);
        logApiAccessChanges(prevUser, currUser);
    }

    private UpdatedUserInfoDto toUpdatedUserInfoDto(AppUser currUser) {
        return UpdatedUserInfoDto.builder()
                    .enabled(currUser.isEnabled())
                    .id(currUser.getId())
                    .build();

    }

    private void logApiAccessChanges(AppUser prevUser, AppUser currUser) {
        // A null apiAccessAllowed is treated as false on both sides.
        boolean prev = prevUser.getApiAccessAllowed() != null ? prevUser.getApiAccessAllowed() : false;
        boolean curr = currUser.getApiAccessAllowed() != null ? currUser.getApiAccessAllowed() : false;
        boolean firstTime = false;
        List<String> messageKeys = new ArrayList<>();
        if (curr != prev) {
            // Enabling access when the stored user had no key counts as the first time. That
            // suppresses the key-regenerated entry below, because a new key is expected. Example:
            // previous false with no key, current true with a key gives one entry,
            // user_api_access_enabled_first_time.
            if (curr && isNullOrEmpty(prevUser.getApiAccessKey())) {
                messageKeys.add("user_api_access_enabled_first_time");
                firstTime = true;
            } else if (curr) {
                messageKeys.add("user_api_access_reenabled");
            } else {
                messageKeys.add("user_api_access_disabled");
            }
        }

        // Both keys are passed through secureStringService.read before comparing; isApiKeyChanged
        // never reports a masked new key as a change.
        if (!firstTime && isApiKeyChanged(secureStringService.read(prevUser.getApiAccessKey()),
                secureStringService.read(currUser.getApiAccessKey()))) {
            messageKeys.add("user_api_access_key_regenerated");
        }

        for (String messageKey : messageKeys) {
            logService.log(AUDIT, message(messageKey, prevUser.getUsername()), null, authorizationService.readLoggedInUser());
        }
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void updateUserLdapGroups(AppUser appUser, List<LdapGroup> groups) {
        AppUser user = userReaderService.readById(appUser.getId(), false);
        if (user != null) {
            //Groups with an ID are merged; new groups (null ID) are added as they are
            List<LdapGroup> persistedOrNewGroups = new ArrayList<>(groups.size());
            for (LdapGroup group : groups) {
                if (group.getId() != null) {
                    // The object returned by merge goes into the list, not the group that was
                    // passed in.
                    persistedOrNewGroups.add(groupDao.merge(group));
                } else {
                    persistedOrNewGroups.add(group);
                }
            }

            // Replaces the whole group list. If no user has the id, the call does nothing and
            // throws nothing, unlike the other update methods.
            user.setGroups(persistedOrNewGroups);
        }
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void updateUserEnableStatus(AppUser appUser, List<LdapGroup> groups) {
        AppUser user = userService.readByIdAndVerifyExistence(appUser.getId());
        // Only IMPLICIT users are recalculated. Such a user is enabled if at least one given group
        // is both enabled and explicit, so an empty list disables them. Other statuses keep their
        // flag.
        if (IMPLICIT.equals(user.getStatus())) {
            boolean isAnyRelatedExplicitGroupEnabled = groups.stream().anyMatch(this::isExplicitGroupEnabled);
            user.setEnabled(isAnyRelatedExplicitGroupEnabled);
        }
    }

    private boolean isExplicitGroupEnabled(LdapGroup group) {
        return group.isEnabled() && group.isExplicit();
    }

    private boolean isApiKeyChanged(String prevKey, String newKey) {
        // A change needs both conditions: equalsIfBlank must report the keys as different, and the
        // new key must not be the mask.
        return !stringUtils.equalsIfBlank(prevKey, newKey) && !NEW_API_KEY_MASKED.equals(newKey);
    }

    private void setupPassword(AppUser user, String password) throws WeakPasswordException {
        // Strength is checked on the raw password before encoding. A WeakPasswordException leaves
        // the user's stored password untouched.
        passwordValidator.validateStrength(password);
        user.setPassword(passwordEncoder.encode(password));
    }

    private void setCommonUserDetails(AppUser updatedUser, AppUser userToUpdate) {
        // Usernames cannot change. Callers have already run logUpdateChanges when this exception
        // is thrown.
        if (!equal(updatedUser.getUsername(), userToUpdate.getUsername())) {
            throw new IllegalArgumentException(message("service_cant_change_username"));
        }

        setApiAccess(updatedUser, userToUpdate);

        userToUpdate.setEmail(updatedUser.getEmail());
        userToUpdate.setFirstName(updatedUser.getFirstName());
        userToUpdate.setLastName(updatedUser.getLastName());
        // The enabled flag is copied straight from the input for both local and LDAP users,
        // overriding the stored value.
        userToUpdate.setEnabled(updatedUser.isEnabled());
    }

    private void setApiAccess(AppUser updatedUser, AppUser userToUpdate) {
        // Only an explicit TRUE grants access; null or false disables access and clears the stored
        // key.
        if (TRUE.equals(updatedUser.getApiAccessAllowed())) {
            userToUpdate.setApiAccessAllowed(true);
            // A key equal to the mask keeps the stored key; any other submitted key replaces it.
            if (!NEW_API_KEY_MASKED.equals(secureStringService.read(updatedUser.getApiAccessKey()))) {
                userToUpdate.setApiAccessKey(updatedUser.getApiAccessKey());
            }
        } else {
            userToUpdate.setApiAccessAllowed(false);
            userToUpdate.setApiAccessKey(null);
        }
    }

    private void validateLocalUser(AppUser appUser) {
        userValidator.validateInternalUserName(appUser.getUsername());
        userValidator.validateEmail(appUser.getEmail());
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public List<UserDto> getActiveUsers(Function<AppUser, UserDto> mapUserToDto) {

        // The Policy Manager account is excluded by exact username match. Each remaining user is
        // mapped by the caller's function and then given its scope names, which costs one scope
        // query per user.
        List<UserDto> activeUsers = userService.readActive().stream()
                .filter(u -> !"Policy Manager".equals(u.getUsername()))
                .map(mapUserToDto)
                .map(this::mapWithScopes)
                .collect(Collectors.toList());

        // Explicit LDAP groups are appended after the users, so the returned list mixes user ids
        // and group ids in the same id field.
        List<UserDto> ldapUsers = getLdapUsers();
        activeUsers.addAll(ldapUsers);

        return activeUsers;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void changeUserEnable(Long id, boolean enabled) throws ElementNotFoundException {
        AppUser user = userReaderService.readById(id, false);
        if (user == null) throw new ElementNotFoundException();
        user.setEnabled(enabled);
        // The audit entry is written and the UserUpdateEvent (with ENABLED, as updateLocalUser sends
        // it) published even when the value does not change.
        String messageString = message("user_profile_enabled_updated", String.valueOf(enabled));
        logService.log(AUDIT, message("user_profile_updated", user.getUsername()), messageString, authorizationService.readLoggedInUser());
        eventPublisher.publishEvent(new UserUpdateEvent(this, toUpdatedUserInfoDto(user), Collections.singletonList(FIELD.ENABLED)));
    }


    /**
     * Overwrites any scope names the caller's mapping function set with the names of the scopes
     * stored for that user id.
     */
    private UserDto mapWithScopes(UserDto userDto) {
        Collection<Scope> userScopes = scopeService.readByUserId(userDto.getId());
        userDto.setScopeNames(userScopes.stream()
                .map(Scope::getName)
                .collect(Collectors.toList()));

        return userDto;
    }

    private List<UserDto> getLdapUsers() {
        List<UserDto> ldapUsers = new ArrayList<>();
        for (LdapGroup ldapGroup : ldapGroupService.readAllExplicit()) {
            // Each group becomes a user-like row holding its name, tool display names, role names
            // and scope names. No email or person names are set.
            UserDto user = new UserDto();
            user.setId(ldapGroup.getId());
            user.setUserName(ldapGroup.getName());
            user.setToolNames(getToolPermission(ldapGroup));
            user.setRoleNames(getRoles(ldapGroup));
            user.setScopeNames(getScope(ldapGroup));
            ldapUsers.add(user);
        }
        return ldapUsers;
    }

    private List<String> getRoles(LdapGroup ldapGroup) {
        // isEmpty treats null roles like an empty collection, so groups without roles yield an
        // empty list instead of failing.
        return isEmpty(ldapGroup.getRoles())?
                Collections.emptyList()
                : ldapGroup.getRoles().stream().map(Role::getName).collect(Collectors.toList());
    }

    private List<String> getToolPermission(LdapGroup ldapGroup) {
        // Each group costs one tool query here and one scope query in getScope, on top of the
        // explicit-group read.
        List<ToolVersionBo> tools = toolVersionService.readByGroupId(ldapGroup.getId());
        return isEmpty(tools) ?
                Collections.emptyList()
              : tools.stream().map(ToolVersionBo::getDisplayName).collect(Collectors.toList());
    }

    private List<String> getScope(LdapGroup ldapGroup) {
        Collection<Scope> scopes = scopeService.readByGroupId(ldapGroup.getId());
        return isEmpty(scopes)?
                Collections.emptyList()
                : scopes.stream().map(Scope::getName).collect(Collectors.toList());
    }

}
