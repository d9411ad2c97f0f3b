/*
 * Manages application user accounts: creating them from directory users, soft-deleting them,
 * looking them up (most lookups skip DELETED rows), loading them at login with a trial-licence
 * check and fresh permissions, and keeping scopes, directory-group flags, lock state and Azure
 * OAuth2 users in step. Deletion is a soft delete. The row is renamed with a unique suffix, marked
 * DELETED and stripped of groups, tools, scopes, personal credentials and its directory user, and
 * then a REMOVE change event is published. Deleting an Azure group first runs
 * deleteOrphanedUsersForAzureGroup, which calls delete again for each member whose only Azure
 * group it was. Access rules and transaction boundaries are declared per method through Spring
 * annotations, and the event publisher arrives through a setter rather than a field.
 */
package com.branovia.core.users.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.core.authorization.utils.LdapGroupUtil;
import com.branovia.core.authorization.utils.RoleUtil;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.services.ActiveDirectoryAccessObject;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.dtos.MinimalUserDto;
import com.branovia.core.users.events.UserLockEvent;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.licence.management.model.TrialRestrictionDto;
import com.branovia.licence.management.service.LicenceManagementService;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.events.AppUserEntityChangeEvent;
import com.branovia.model.events.EntityAction;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.AppAuthenticationException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements service for users of the system.
 * After Spring Security enchantments this service is responsible for finding and delivering {@link UserDetails}
 * which is essentially a customized user.
 *
 * @see UserDetails
 * @see AppUser
 */
@Service("userDetailsService")
@Primary
public final class UserServiceImpl implements NewUserService, ApplicationListener<UserLockEvent> {

    /**
     * Appended to a deleted user's name so the original name no longer matches readByUserName or
     * verifyUserName and can be reused; getDeletedUserName adds a counter when the suffixed name
     * is already taken.
     */
    private static final String DELETED_USERNAME_SUFFIX = " (deleted)";
    /**
     * Azure usernames are the token's object id, then "@", then the tenant id, for example oid
     * "u1" and tid "t9" give "u1@t9".
     */
    private static final String AZURE_USERNAME_TEMPLATE = "%s@%s";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // region Injected fields
    @Autowired
    private AppUserRepository userRepository;
    @Autowired
    private LdapUserService ldapUserService;
    @Autowired
    private LdapServerService ldapServerService;
    @Autowired
    private ActiveDirectoryAccessObject activeDirectoryAccessObject;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private LdapGroupService ldapGroupService;
    @Autowired
    private LdapGroupUtil ldapGroupUtil;
    @Autowired
    private LogService logService;
    @Autowired
    private ScopeService scopeService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private PermissionService permissionService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private RoleUtil roleUtil;
    @Autowired
    private CredentialsService credentialsService;
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private ComplianceRuleService complianceRuleService;
    @Autowired
    private LicenceManagementService licenceManagementService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    // endregion

    private ApplicationEventPublisher eventPublisher;

    /**
     * Setter injection of the publisher, which delete uses to announce the REMOVE change event.
     */
    @Autowired
    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    //region Creation, deletion and selection
    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void updateRoles(long userId, long... roleIds) {
        // Fails with IllegalArgumentException for an unknown user id before any role is read.
        AppUser user = readByIdAndVerifyExistence(userId);
        // With no role ids the user's roles are replaced by an empty list, so every role is
        // removed.
        Collection<Role> roles = Collections.emptyList();

        if (ArrayUtils.isNotEmpty(roleIds)) {
            // Roles are resolved in the order given; a repeated id adds whatever roleService
            // returns for it once per occurrence.
            roles = new ArrayList<>(roleIds.length);
            for (long roleId : roleIds) {
                roles.add(roleService.readByIdAndVerifyExistence(roleId));
            }
        }
        user.setRoles(roles);

        // Once any assigned role carries MANAGE_GLOBAL_SMART_GROUPS, all scopes stored for this
        // user are removed.
        if (roleUtil.containsPermission(roles, Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
            scopeService.deleteAllFromUser(userId);
        }

        // Role changes on admin users are not written to the audit log.
        if (!user.isAdmin()) {
            logService.auditByLoggedInUser(Messages.message("logs_UserService_rolesUpdate", user.getUsername()),
                    Messages.message("logs_UserService_rolesUpdate_details", user.getUsername(),
                            roleUtil.buildRolesStringForAudit(roles)));
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<MinimalUserDto> getMinimalByNotDeleted() {
        List<MinimalUserDto> minimalUserDtos = new ArrayList<>();
        // Each row is an Object array read by position as id (BigInteger), first name, last name
        // and username; the casts fail if the query's column order or types change.
        for (Object[] objects : userRepository.getUserDetailsByNotDeleted()) {
            minimalUserDtos.add(new MinimalUserDto()
                    .setId(((BigInteger) objects[0]).longValue())
                    .setFirstName((String)objects[1])
                    .setLastName((String)objects[2])
                    .setUserName((String)objects[3]));
        }
        return minimalUserDtos;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public AppUser createByLdapUser(String userName, long ldapUserId) {
        // Rejects the name if a non-deleted user already holds it, compared case-insensitively.
        verifyUserName(userName);

        LdapUser ldapUser = ldapUserService.readByIdAndVerifyExistence(ldapUserId);

        // Only one live application user may point at a directory user; deleted users are ignored
        // because readByLdapUser excludes DELETED status.
        AppUser existingUser = readByLdapUser(ldapUser);
        if (existingUser != null) {
            throw new IllegalArgumentException(Messages.message("service_user_with_same_domain_exists", userName, existingUser.getUsername()));
        }

        // Retrieving user groups for the user being created
        List<LdapGroup> userGroups = readLdapGroups(userName, ldapUser);

        AppUser userToCreate = new AppUser();
        userToCreate.setLdapAuth(true);
        userToCreate.setLdapUser(ldapUser);
        // The stored username is the directory's principal name, not userName; userName serves
        // only for the duplicate check, the group lookup and error text.
        userToCreate.setUsername(ldapUser.getUserPrincipalName());
        // trimToEmpty turns a null directory value into "" and strips surrounding whitespace; the
        // same applies to the names below.
        userToCreate.setEmail(StringUtils.trimToEmpty(ldapUser.getEmail()));
        userToCreate.setFirstName(StringUtils.trimToEmpty(ldapUser.getFirstName()));
        userToCreate.setLastName(StringUtils.trimToEmpty(ldapUser.getLastName()));
        userToCreate.setStatus(UserStatus.ACTIVE);
        userToCreate.setGroups(userGroups);

        // The saved instance returned by the repository is the one audited and handed back.
        AppUser createdUser = userRepository.save(userToCreate);

        logService.auditByLoggedInUser(Messages.message("logs_UserService_ldapUserCreate", createdUser.getUsername()));

        return createdUser;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readFirstAdminUser() {
        // Picks the admin with the lowest id among those not DELETED, skipping the built-in
        // "Policy Manager" account.
        return userRepository.findFirstByIsAdminAndStatusNotAndUsernameNotOrderByIdAsc(true, UserStatus.DELETED,
                "Policy Manager");
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readByIdAndVerifyExistence(long id) {
        AppUser appUser = userRepository.findById(id).orElse(null);
        // A missing id is logged and turned into a localized IllegalArgumentException instead of
        // returning null.
        if (appUser == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to find user with id " + id);
            }
            throw new IllegalArgumentException(Messages.message("service_cant_find_user"));
        }
        return appUser;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readByUserName(String userName) {
        // Case-insensitive match that ignores DELETED users; returns null when nothing matches.
        return userRepository.findByUsernameIgnoreCaseAndStatusNot(userName, UserStatus.DELETED);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readByUserNameIncludingDeleted(String userName) {
        // Also matches DELETED rows, which getDeletedUserName needs to find suffixed names that
        // are already taken.
        return userRepository.findByUsernameIgnoreCase(userName);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AppUser> readActive() {
        // Only ACTIVE and NON_DELETABLE users are returned, so IMPLICIT users are left out.
        return userRepository.findByStatusIn(UserStatus.ACTIVE, UserStatus.NON_DELETABLE);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readByLdapUser(LdapUser ldapUser) {
        return userRepository.findByLdapUserAndStatusNot(ldapUser, UserStatus.DELETED);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AppUser readInternalByEmail(String email) {
        return userRepository.findByEmailIgnoreCaseAndStatusNotAndLdapUserIsNull(email, UserStatus.DELETED);
    }

    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void deleteByLdap(LdapServer ldapServer, AppUser loggedInUser) {
        List<AppUser> usersToDelete = userRepository.findByLdapServer(ldapServer);

        for (AppUser userToDelete : usersToDelete) {
            // Each call repeats delete's checks, so if the logged-in user or a NON_DELETABLE user
            // is among them the loop stops with an exception partway through.
            delete(userToDelete.getId(), loggedInUser);
        }
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void delete(long id, AppUser loggedInUser) {
        // Self-deletion is refused before any lookup; loggedInUser must be non-null because its id
        // is read here.
        if (loggedInUser.getId().equals(id)) {
            if (logger.isWarnEnabled()) {
                logger.warn("User " + loggedInUser.getUsername() + " tried to delete himself.  This action is not allowed and will be ignored.");
            }
            throw new IllegalArgumentException(Messages.message("service_cant_delete_yourself"));
        }
        AppUser userToDelete = userRepository.findById(id).orElse(null);
        // An unknown id is ignored without error.
        if (userToDelete != null) {
            if (!isDeletable(userToDelete.getStatus())) {
                if (logger.isWarnEnabled()) {
                    logger.warn("There was an attempt to delete user " + userToDelete.getUsername() + " which is not deletable");
                }
                throw new IllegalArgumentException(Messages.message("service_user_cant_be_deleted"));
            }

            // Does nothing unless the target is an Azure group; otherwise members whose only Azure
            // group this is are deleted through this method first, and the rest just lose the
            // membership.
            deleteOrphanedUsersForAzureGroup(userToDelete, loggedInUser);
            scopeService.deleteAllFromUser(id);
            credentialsService.deleteAllPersonal(id);
            // Compliance rules owned by this user are handed to the admin before the row is marked
            // deleted.
            complianceRuleService.assignAllUserRulesToAdmin(id);

            LdapUser ldapUser = userToDelete.getLdapUser();
            if (ldapUser != null) {
                // The kept row lets go of the directory user it no longer stands for.
                userToDelete.setLdapUser(null);
                // The directory user is detached first so the kept row no longer references the
                // record being deleted.
                ldapUserService.delete(ldapUser.getId());
            }

            String originalUserName = userToDelete.getUsername();
            // For example "jdoe" becomes "jdoe (deleted)", or "jdoe (deleted) 2" if that name is
            // taken, which frees "jdoe" for a new account.
            userToDelete.setUsername(getDeletedUserName(originalUserName));
            userToDelete.setStatus(UserStatus.DELETED);
            userToDelete.setTools(new String[0]);

            // These collections are cleared in place and no save follows; the entity was loaded in
            // this transaction, so JPA writes the changes at commit.
            userToDelete.getAzureGroups().clear();
            userToDelete.getGroups().clear();

            logService.auditByLoggedInUser(Messages.message("logs_UserService_deleteUser2", originalUserName));

            // The event carries the already-renamed entity, published after every dependent
            // cleanup above.
            eventPublisher.publishEvent(new AppUserEntityChangeEvent(this).setEntity(userToDelete).setAction(EntityAction.REMOVE));
        }
    }

    @PermitAll
    @Transactional
    public List<AppUser> searchByUsernameOrNameIgnoreCase(String search, int limit) {
        // Only the first page is returned; PageRequest.of rejects a limit below 1.
        Pageable page = PageRequest.of(0, limit);
        // The search term is lower-cased and wrapped in wildcards, for example "Ann" becomes
        // "%ann%".
        String searchLike = "%" + search.toLowerCase() + "%";
        return userRepository.findByUsernameOrNameOrEmailContainingLowercase(searchLike, page).getContent();
    }

    @PermitAll
    @Transactional
    public void deleteTool(String toolName, boolean isAdmin) {
        //Remove tools from users
        if (isAdmin) {
            // The tool is matched in lower case, so removal only hits entries stored in lower
            // case.
            String toolPermissionName = toolName.toLowerCase();
            for (AppUser user : userRepository.findByToolsContaining(toolPermissionName)) {
                Collection<String> userTools = user.getTools();
                // Only an exact element match is removed; users the query returns without that
                // exact entry are left untouched.
                if (userTools.contains(toolPermissionName)) {
                    userTools.remove(toolPermissionName);
                    user.setTools(userTools);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing tool " + toolName + " from user " + user);
                    }
                }
            }
        } else {
            // The caller decides admin status through the flag; non-admins get
            // AccessDeniedException and nothing changes.
            throw new AccessDeniedException(Messages.message("tool.bulk.delete.from.users.or.groups", toolName));
        }
    }
    //endregion


    //region Interface methods related to users (post spring security)
    @Transactional(readOnly = true)
    @PermitAll
    public UserDetails loadUserByUsername(String userName) {
        // The trial check runs before the user lookup, so while a restriction holds nobody can log
        // in, existing accounts included.
        TrialRestrictionDto licenceRestriction = licenceManagementService.checkIfActionsRestrictedWithTrial();
        if(licenceRestriction.isRestricted()) {
            String errorTemplate = "User not allowed to login due to Trial Version limitations (%s)";
            // If both limitations hold, the endpoint-count text overwrites the date text; if
            // neither flag is set the reason stays empty.
            String reason = "";
            if(licenceRestriction.isDateUntilLimitation()) {
                reason = "Date Until has passed";
            }
            if(licenceRestriction.isEpCountLimitation()) {
                reason = "Amount of managed Endpoint Servers ("+licenceRestriction.getManagedEps()+") more than allowed "+licenceRestriction.getMaxEps();
            }
            throw new InternalAuthenticationServiceException(String.format(errorTemplate,reason));
        }

        // Same lookup as readByUserName: case-insensitive, DELETED users excluded.
        AppUser user = userRepository.findByUsernameIgnoreCaseAndStatusNot(userName, UserStatus.DELETED);

        if (user == null) {
            throw new UsernameNotFoundException(Messages.message("service_username_not_found", userName));
        }

        boolean enablePolicyManager = branoviaProperties.isPolicyManagerAuthenticationEnable();
        // Exact, case-sensitive match on the stored name; the blocked account gets the same
        // not-found error as an unknown name.
        if (!enablePolicyManager && user.getUsername().equals("Policy Manager")) {
            logger.warn("Policy manager user disabled to authenticate");
            throw new UsernameNotFoundException(Messages.message("service_username_not_found", userName));
        }

        // The cached permissions for this user are evicted before reading them, so a login always
        // sees current permissions; a missing cache is skipped.
        Cache permissionsCache = cacheManager.getCache("permissionsCache");
        if (permissionsCache != null) {
            permissionsCache.evict(user.getId());
        }

        // Permissions are attached to the entity itself, which is what Spring Security receives as
        // UserDetails.
        user.setPermissions(permissionService.readPermissions(user));

        return user;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public UserDetails loadUserByEmail(String email) {
        // Only internal users, meaning those without a directory user, can be found by email.
        AppUser user = readInternalByEmail(email);

        if (user == null) {
            throw new UsernameNotFoundException(Messages.message("service_username_not_found", email));
        }

        Cache permissionsCache = cacheManager.getCache("permissionsCache");

        if (permissionsCache != null) {
            permissionsCache.evict(user.getId());
        }

        user.setPermissions(permissionService.readPermissions(user));

        return user;
    }

    @Transactional
    @PermitAll
    public void acceptLicense(AppUser userFromSession) {
        if (userFromSession == null) {
            logger.warn("Got request to accept license from anonymous user, ignoring");
            return;
        }

        logger.info("User accepted license agreement: {}", userFromSession);
        // Reloads by id so the flag is set on the managed entity rather than the session copy; an
        // id no longer in the repository is ignored.
        Optional<AppUser> userFromRepository = userRepository.findById(userFromSession.getId());
        userFromRepository.ifPresent(appUser -> appUser.setLicenseAccepted(true));
    }
    //endregion

    @Transactional(readOnly = true)
    @PermitAll
    public List<AppUser> readByStatusIn(UserStatus... userStatus) {
        return userRepository.findByStatusIn(userStatus);
    }

    //region Ldap
    @Transactional
    public void updateLastLoginDate(Long id) {
        // Stamps the current server time through a repository update without loading the entity.
        userRepository.updateLastLogin(id, new Date());
    }

    @Override
    public void clearAfterLdapGroupDeleting() {
        // Considers only IMPLICIT users that authenticate against the directory.
        List<AppUser> activeLdapUsers = userRepository.findAllByLdapAuthTrueAndStatus(UserStatus.IMPLICIT);

        // If user does not have association with explicit group then we delete that user
        activeLdapUsers.forEach((user) -> {
            // A user with no explicit group left is deleted on behalf of the logged-in user;
            // delete rejects the case where that user is the logged-in user.
            boolean hasExplicitGroup = user.getGroups().stream().anyMatch(LdapGroup::isExplicit);
            if (!hasExplicitGroup) {
                delete(user.getId(), authorizationService.readLoggedInUser());
            }
        });
    }

    @Override
    public void updateIsAdminAfterGroupPermissionChange() {
        List<AppUser> activeLdapAdminUsers = userRepository.findAllByLdapAuthTrueAndStatus(UserStatus.IMPLICIT);
        activeLdapAdminUsers.forEach(user -> {
            boolean hasAdminGroup = user.getGroups().stream().anyMatch(LdapGroup::isAdmin);
            // The admin service is called only when the stored flag disagrees with the groups;
            // being in any admin group makes the user admin.
            if (user.isAdmin() != hasAdminGroup) {
                if (hasAdminGroup) {
                    authorizationService.updateUserToAdmin(user.getId());
                } else {
                    authorizationService.updateUserToNotAdmin(user.getId());
                }
            }
        });
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void enableUserAfterGroupEnabling(long groupId) {
        // Every non-deleted member is enabled, whatever their other groups.
        userRepository.findByGroups_IdAndStatusNot(groupId, UserStatus.DELETED)
                .forEach(ldapUser -> ldapUser.setEnabled(true));
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void disableUserAfterGroupDisabling(long groupId) {
        List<AppUser> ldapUsers = userRepository.findByGroups_IdAndStatusNot(groupId, UserStatus.DELETED);

        ldapUsers.forEach(ldapUser -> {
            // Only explicit groups count: a member stays enabled if at least one of their explicit
            // groups is enabled, otherwise they are audited and disabled.
            boolean hasEnabledGroup = ldapUser.getGroups().stream().filter(LdapGroup::isExplicit)
                    .anyMatch(LdapGroup::isEnabled);

            if (!hasEnabledGroup) {
                logService.auditByLoggedInUser(String.format("User %s was disabled because of disabling his group", ldapUser.getUsername()));
                ldapUser.setEnabled(false);
            }
        });
    }

    @Override
    @Transactional
    public LdapUser testDomainUserExistenceAndPersist(String userNameWithDomain) {
        DomainUser domainUser = new DomainUser(userNameWithDomain);
        // build() returns false when the name cannot be parsed as a domain user, which is reported
        // as a localized IllegalArgumentException.
        if (domainUser.build()) {
            return testUserExistenceAndPersist(domainUser);
        } else {
            throw new IllegalArgumentException(Messages.message("ldap_not_domain_user", userNameWithDomain));
        }
    }


    @Override
    public LdapGroup testDomainGroupExistenceAndPersist(String samAccountName, String domain) {
        LdapServer ldapServer = ldapServerService.readByDomainPrefix(domain);
        // A group already stored locally is returned as is; only otherwise is the directory
        // searched and a new local group created.
        LdapGroup ldapGroup = ldapGroupService.readByLdapAndName(ldapServer, samAccountName);
        if (ldapGroup == null) {
             ldapGroup = searchAndPersistLdapGroup(ldapServer, samAccountName, domain);
        }
        return ldapGroup;
    }

    @Override
    public void updateUserScopes(final List<String> newScopes, final long userId) {
        // Computes a diff against stored scope names, for example stored [a, b] and new [b, c]
        // give toAdd [c] and toRemove [a].
        List<String> existed = scopeService.readByUserId(userId).stream()
                .map(Scope::getName)
                .collect(Collectors.toList());
        String[] toAdd = newScopes.stream().filter(scope -> !existed.contains(scope)).toArray(String[]::new);
        String[] toRemove = existed.stream().filter(scope -> !newScopes.contains(scope)).toArray(String[]::new);

        // Both calls run even when their arrays are empty.
        scopeService.addOnUser(userId, toAdd);
        scopeService.deleteFromUser(userId, toRemove);

        // Smart-group listeners are notified only when something was actually added or removed.
        if (ArrayUtils.isNotEmpty(toAdd) || ArrayUtils.isNotEmpty(toRemove)) {
            modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS);
        }
    }

    @Override
    public void updateGroupScopes(final ArrayList<String> newScopes, final long groupId) {
        List<String> existed = scopeService.readByGroupId(groupId).stream()
                .map(Scope::getName)
                .collect(Collectors.toList());
        // Same diff as updateUserScopes, applied to the group's stored scopes.
        String[] toAdd = newScopes.stream().filter(scope -> !existed.contains(scope)).toArray(String[]::new);
        String[] toRemove = existed.stream().filter(scope -> !newScopes.contains(scope)).toArray(String[]::new);

        scopeService.addOnGroup(groupId, toAdd);
        scopeService.deleteFromGroup(groupId, toRemove);

        if (ArrayUtils.isNotEmpty(toAdd) || ArrayUtils.isNotEmpty(toRemove)) {
            modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS);
        }
    }

    private LdapGroup searchAndPersistLdapGroup(LdapServer ldapServer, String name, String domainName){
        LdapGroup ldapGroup;
        final String message;

        try {
            ldapGroup = activeDirectoryAccessObject.getLdapGroupByName(ldapServer, name);
        } catch (IllegalArgumentException e) {
            // A lookup failure with no server found reads as an unknown domain; with a server it
            // reads as an unknown group name.
            if (ldapServer == null) {
                message = Messages.message("ldap_user_group_domain_not_found", name, domainName);
            } else {
                message = Messages.message("ldap_user_group_name_not_found", name, domainName);
            }
            throw new IllegalArgumentException(message);
        }

        // The directory answered without a group, which is reported as an unknown name.
        if (ldapGroup == null) {
            throw new IllegalArgumentException(Messages.message("ldap_user_group_name_not_found", name, domainName));
        }

        // Only the server and the group name found in the directory are stored.
        return ldapGroupService.create(ldapServer, ldapGroup.getName());
    }

    private LdapUser testUserExistenceAndPersist(DomainUser domainUser) {
        LdapUser ldapUser = findUserInLocalRepository(domainUser);

        if (ldapUser == null) {
            try {
                ldapUser = searchAndPersistLdapUser(domainUser);
            } catch (IllegalArgumentException e) {
                // The directory's "no server to search" error is recognized by its localized text
                // and rephrased as domain-not-found naming the user and domain; other errors are
                // rethrown unchanged.
                if (e.getMessage().equals(Messages.message("ldap_not_provided_for_search"))) {
                    throw new IllegalArgumentException(Messages.message("ldap_user_group_domain_not_found", domainUser.getUser(), domainUser.getDomain()));
                } else {
                    throw e;
                }
            }
        }
        return ldapUser;
    }

    private LdapUser searchAndPersistLdapUser(DomainUser domainUser) {
        LdapServer ldapServer = ldapServerService.readByDomainPrefix(domainUser.getFullDomain());
        LdapUser ldapUser = activeDirectoryAccessObject.getAndVerify(domainUser, ldapServer);
        // The directory record is returned whether or not createIfNotDuplicate stored a new row.
        ldapUserService.createIfNotDuplicate(ldapServer.getId(), ldapUser);
        return ldapUser;
    }

    private LdapUser findUserInLocalRepository(DomainUser domainUser) {
        LdapServer ldapServer = ldapServerService.readByDomainPrefix(domainUser.getFullDomain());
        LdapUser ldapUser = null;
        // An unknown domain yields null, which sends the caller to a directory search.
        if (ldapServer == null) {
            return ldapUser;
        }
        switch (domainUser.getAccountStyle()) {
            case PRINCIPAL:
                // Principal-style logins are looked up by full login and, if not found, fall
                // through to the SAM lookup by the user part.
                ldapUser = ldapUserService.readByUserPrincipalName(ldapServer.getId(), domainUser.getLogin());
                if(ldapUser != null) {
                    break;
                }
                    // fallthrough
            case SAM:
                ldapUser = ldapUserService.readBySamAccountName(ldapServer.getId(), domainUser.getUser());
                break;
            case DN:
                // Distinguished-name logins are matched on the full login; any other style finds
                // nothing.
                ldapUser = ldapUserService.readByDistinguishedName(ldapServer.getId(), domainUser.getLogin());
                break;
            default:
                break;
        }
        return ldapUser;
    }
    //endregion

    //region Private methods
    private String getDeletedUserName(String oldUserName) {
        String newUsername = oldUserName + DELETED_USERNAME_SUFFIX;
        AppUser existingUser = readByUserNameIncludingDeleted(newUsername);
        // Counting starts at 2 because the unnumbered suffixed name counts as the first.
        int count = 2;
        while (existingUser != null) {
            newUsername = oldUserName + DELETED_USERNAME_SUFFIX + " " + count;
            count = count + 1;
            existingUser = readByUserNameIncludingDeleted(newUsername);
        }
        return newUsername;
    }

    private boolean isDeletable(UserStatus status) {
        // Only NON_DELETABLE blocks deletion; any other status, null included, is deletable.
        return !UserStatus.NON_DELETABLE.equals(status);
    }

    private void verifyUserName(String login) {
        if (userRepository.findByUsernameIgnoreCaseAndStatusNot(login, UserStatus.DELETED) != null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Cannot create a user with user name " + login + " since such a user already exist");
            }
            throw new IllegalArgumentException(Messages.message("service_username_already_exist", login));
        }
    }

    private List<LdapGroup> readLdapGroups(String userName, LdapUser ldapUser) {
        DomainUser domainUser = new DomainUser(userName);

        if (domainUser.build()) {
            // Unlike the other server lookups here, this one fails when no server matches the
            // domain.
            LdapServer ldapServer = ldapServerService.readByDomainPrefixAndVerifyExistence(domainUser.getFullDomain());
            // Group membership is followed through nested groups down to the depth set in the
            // properties.
            Collection<LdapGroup> userGroupsFromLdap = activeDirectoryAccessObject
                    .getLdapUserGroupsRecursivelyByUserSid(ldapServer, ldapUser.getObjectSid(),
                            branoviaProperties.getActiveDirectoryGroupRecursiveSearchMaxDepth());

            // Each group name is matched to a local group, created if absent, and those local
            // groups become the user's groups.
            return ldapGroupService.createOrRead(ldapServer, ldapGroupUtil.getNames(userGroupsFromLdap));
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn(userName + " is in invalid format for a domain user");
            }
            throw new IllegalArgumentException(Messages.message("ldap_not_domain_user", userName));
        }
    }
    //endregion

    //region Events
    @Override
    @Transactional
    public void onApplicationEvent(UserLockEvent userLockEvent) {
        // Events for unknown user ids are ignored.
        userRepository.findById(userLockEvent.getUserId()).ifPresent(user -> {
            // Any action other than UNLOCK disables the account.
            boolean newEnabled = userLockEvent.getAction() == UserLockEvent.Action.UNLOCK;
            // Nothing is saved when the state already matches; only a LOCK that changes state is
            // audited.
            if (newEnabled != user.isEnabled()) {
                user.setEnabled(newEnabled);

                userRepository.save(user);
                if (userLockEvent.getAction() == UserLockEvent.Action.LOCK) {
                    logService.logBySystemUser(LogLevel.AUDIT, String.format("User %s has been disabled by lock mechanism", user.getUsername()), null);
                }
            }
        });
    }
    //endregion

    @Transactional
    public AppUser createOrUpdateAzureUser(Map<String, Object> tokenClaims, List<AppUser> assignedGroups) {
        String objectId = (String) tokenClaims.get("oid");
        String tenantId = (String) tokenClaims.get("tid");

        // Both oid and tid claims are required to form the username; without either the login is
        // refused.
        if (objectId == null || tenantId == null) {
            throw new AppAuthenticationException(Messages.message("gwtrpc_ldap_user_disabled"));
        }

        String azureUsername = String.format(AZURE_USERNAME_TEMPLATE, objectId, tenantId);
        // A deleted Azure user was renamed with the suffix, so this lookup does not find it and a
        // new account is created.
        AppUser user = readByUserNameIncludingDeleted(azureUsername);

        if (user == null) {
            user = new AppUser();
            user.setUsername(azureUsername);
            // A random 20-character alphanumeric password is drawn from SecureRandom for new
            // accounts.
            user.setPassword(RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()));
            user.setType(AppUserType.AZURE_USER_OAUTH2);
            user.setStatus(UserStatus.IMPLICIT);
            user.setEnabled(true);
            user.setLdapAuth(false);
            user.setLicenseAccepted(true);
            logger.info("Creating new Azure user: {}", azureUsername);
        } else {
            logger.debug("Updating existing Azure user: {}", azureUsername);
        }

        // The first group is taken as the most permissive, so callers must order the list that
        // way; an empty list throws IndexOutOfBoundsException.
        AppUser mostPermissiveGroup = assignedGroups.get(0);
        // Admin flag, permissions, roles and tools are copied from that group on every call,
        // overwriting earlier values.
        user.setAdmin(mostPermissiveGroup.isAdmin());
        user.setPermissions(mostPermissiveGroup);
        user.setRoles(mostPermissiveGroup.getRoles());
        user.setTools(mostPermissiveGroup.getTools());

        String givenName = (String) tokenClaims.get("given_name");
        String familyName = (String) tokenClaims.get("family_name");
        String fullName = (String) tokenClaims.get("name");
        String email = (String) tokenClaims.get("unique_name");

        // Without given_name the full name becomes the first name; without family_name the last
        // name is empty.
        user.setFirstName(givenName != null ? givenName : fullName);
        user.setLastName(familyName != null ? familyName : "");
        user.setEmail(email);

        // Azure memberships are replaced by exactly the groups passed in.
        user.setAzureGroups(new HashSet<>(assignedGroups));

        user = userRepository.save(user);

        return user;
    }

    public int deleteOrphanedUsersForAzureGroup(AppUser group, AppUser loggedInUser) {
        // Returns 0 for null or any non-group account, which is how delete uses this for ordinary
        // users.
        if (group == null || AppUserType.AZURE_GROUP_OAUTH2 != group.getType()) {
            return 0;
        }

        List<AppUser> usersWithGroup = userRepository.findByAzureGroups_IdAndTypeAndStatusNot(
                group.getId(), AppUserType.AZURE_USER_OAUTH2, UserStatus.DELETED
        );

        int deletedCount = 0;
        for (AppUser user : usersWithGroup) {
            // The query already limits results to members of this group, so a single membership
            // means this group is the only one and the user is deleted.
            if (user.getAzureGroups().size() == 1) {
                // User has only this group, delete the user
                delete(user.getId(), loggedInUser);
                deletedCount++;
            } else {
                // Users still in other Azure groups only lose this membership.
                user.getAzureGroups().remove(group);
            }
        }

        logger.info("Deleted {} orphaned users for group ID {}", deletedCount, group.getId());
        return deletedCount;
    }
}
