/*
 * Authenticates username and password logins against a configured LDAP or Active Directory server
 * and maps the directory account onto a local application user. authenticate runs a callback
 * through userLoginTemplate with the system user, normalizes and lowercases the login, splits it
 * into user and domain, and picks a server by domain or by a locally stored directory user.
 * authenticateAndLoadUser then authenticates with activeDirectoryUtils, resolves the directory
 * user record and groups, finds or builds the AppUser, checks its rights, saves it with its groups
 * and enable status, reloads it and returns a new token carrying its authorities.
 */
package com.branovia.core.authorization.services;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.branovia.core.authorization.utils.LdapGroupUtil;
import com.branovia.core.ldap.entities.AccountStyle;
import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.entities.LdapUserDetails;
import com.branovia.core.ldap.services.ActiveDirectoryAccessObject;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.LdapUserService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.client.model.AppAuthenticationException;
import com.branovia.vmanage.server.service.UserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class LdapAuthenticationProviderImpl implements LdapAuthenticationProvider {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private @Autowired LdapServerService ldapServerService;
    /**
     * Used for the writes: creating or updating the user, its groups and its enable status. The
     * lookups go through userService and userReaderService.
     */
    private @Autowired UserService oldUserService;
    private @Autowired NewUserService userService;
    private @Autowired UserReaderService userReaderService;
    private @Autowired SystemUserService systemUserService;
    private @Autowired LdapGroupService ldapGroupService;
    private @Autowired LdapUserService ldapUserService;
    private @Autowired BranoviaProperties branoviaProperties;
    private @Autowired ActiveDirectoryAccessObject activeDirectoryAccessObject;
    private @Autowired UserLoginTemplate userLoginTemplate;
    private @Autowired LdapGroupUtil ldapGroupUtil;
    private @Autowired ActiveDirectoryUtils activeDirectoryUtils;
    private @Autowired PermissionService permissionService;
    /**
     * Used only to evict this user's entry from the "permissionsCache" cache after a successful
     * save.
     */
    private @Autowired
    CacheManager cacheManager;

    @Override
    public Authentication authenticate(
        final Authentication authentication
    ) {
        // The callback's result or exception is what authenticate returns or throws. The system
        // user read from systemUserService is handed to the template alongside it.
        return userLoginTemplate.invokeSecured(
            new UserLoginTemplate.SecurityTemplateCallback<Authentication>() {

                @Override
                public Authentication doSecured() {
                    // Wraps the incoming token so that getName returns the normalized domain user
                    // name. Principal, credentials and authorities are passed through unchanged.
                    Authentication newAuthentication =
                        new UsernamePasswordAuthenticationToken(
                            authentication.getPrincipal(), authentication.getCredentials(),
                            authentication.getAuthorities()
                        ) {
                            private static final long serialVersionUID = 822100441388673018L;

                            @Override
                            public String getName() {
                                return activeDirectoryUtils.normalizeDomainUserName(
                                    super.getName());
                            }
                        };

                    // A null principal yields the literal "NONE_PROVIDED" and skips getName. Any
                    // other name is lowercased, so both the server match and the database lookups
                    // below see lowercase input.
                    String login =
                        newAuthentication.getPrincipal() == null ? "NONE_PROVIDED"
                            : newAuthentication.getName().toLowerCase();

                    logger.debug("Trying to authenticate user '{}'", login);
                    DomainUser domainUser = new DomainUser(login);
                    // When build() returns false, the login could not be split into user and
                    // domain, and LDAP is skipped entirely.
                    if (domainUser.build()) {
                        try {
                            logger.debug(
                                "Trying to authenticate user with username='{}' and domain='{}'",
                                domainUser.getUser(), domainUser.getDomain()
                            );
                            LdapServer server = getLdapServer(domainUser, login);
                            if (server == null) {
                                logger.debug("A ldap server isn't configured");
                            }
                            else if (Boolean.TRUE.equals(server.getEnabled())) {
                                return authenticateAndLoadUser(
                                    newAuthentication, login, domainUser, server
                                );
                            }
                            else {
                                logger.debug("A ldap server is not enabled");
                            }
                        } catch (AppAuthenticationException e) {
                            // AppAuthenticationException carries the localized access-denied or
                            // disabled message, so it is rethrown as is. Every other exception is
                            // logged and replaced below, including the
                            // AuthenticationServiceException from a failed save.
                            throw e;
                        } catch (Exception e) {
                            logger.warn(
                                "An error occurred while authenticating with ldap", e
                            );
                        }
                    }
                    else {
                        logger.debug(
                            login + " is not a domain user.  Skipping LDAP authentication."
                        );
                    }

                    // Reached when the login is not a domain user, no server matches, the server
                    // is disabled, or a non-application exception was caught. Every case throws
                    // with an empty message.
                    throw new AuthenticationServiceException("");
                }
            }, systemUserService.readSystemUser()
        );
    }

    /**
     * The steps run in a fixed order: directory authentication, then user and group resolution,
     * the rights check, the save and a reload. The disabled check needs the saved state, so it
     * comes after the save. ldapAuth supplies the directory details and groups, while the original
     * authentication supplies the credentials and details for the result.
     */
    private Authentication authenticateAndLoadUser(
        Authentication authentication,
        String login,
        DomainUser domainUser,
        LdapServer server
    ) {
        Authentication ldapAuth = activeDirectoryUtils.authenticate(server, authentication);
        LdapUser ldapUser = readLdapUser(login, domainUser, server);
        List<LdapGroup> ldapGroups = getGroupsFromDirectory(server, ldapAuth);
        AppUser appUser = findAppUserFor(ldapUser, login);
        // Runs before anything is written, so a login with no rights leaves no new user record
        // behind.
        throwIfUserHasNoRightsAtAll(login, ldapGroups, appUser);
        appUser = createAppUserOrUpdateUserDetails(login, appUser, ldapUser, ldapAuth);
        // A failure to save is logged and ends the login.
        try {
            // A null id marks a user built fresh in createAppUserOrUpdateUserDetails. The value
            // returned by createUser replaces the local copy, so its id is available to the group
            // and status updates.
            if (appUser.getId() == null) {
                appUser = oldUserService.createUser(appUser);
            }
            else {
                oldUserService.updateLdapUser(appUser);
            }
            oldUserService.updateUserLdapGroups(appUser, ldapGroups);
            oldUserService.updateUserEnableStatus(appUser, ldapGroups);
        } catch (Exception e) {
            logger.warn(
                "Can't create/update user profile for authenticated by ldap user. "
                    + "Login=\"{}\" User=\"{}\" Host=\"{}\"", login, domainUser, server, e
            );
            throw new AuthenticationServiceException("Can't create/update user profile", e);
        }

        appUser = userReaderService.readById(appUser.getId(), true);
        // This check runs only after the save and the group and enable-status updates above, on
        // the reloaded user: the enable-status update writes the stored user, not this copy.
        throwIfUserDisabled(appUser);
        // Drops any cached permissions for this id, so later reads through that cache do not
        // return entries computed before the group update.
        cacheManager.getCache("permissionsCache").evict(appUser.getId());

        // The admin flag and permissions set here live only on the returned object and are not
        // saved by this method. A stored admin keeps admin rights. Anyone else becomes admin when
        // any of their groups is an admin group, and otherwise gets their permissions read.
        if (!appUser.isAdmin()) {
            if (ldapGroupService.isAnyGroupOfAdmin(ldapGroups)) {
                appUser.setAdmin(true);
            }
            else {
                appUser.setPermissions(permissionService.readPermissions(appUser));
            }
        }

        // The reloaded user serves as both the principal and the source of the granted
        // authorities.
        return createSuccessAuthentication(appUser, authentication, appUser);
    }

    /**
     * The first lookup goes by the stored directory-user link. If that fails, it looks up by
     * username, which is the user principal name or the raw login when no directory user was
     * found. The result is null when neither lookup matches.
     */
    private AppUser findAppUserFor(LdapUser ldapUser, String login) {
        AppUser appUser = null;
        if (ldapUser != null) {
            appUser = userService.readByLdapUser(ldapUser);
        }
        if (appUser == null) {
            appUser = userService.readByUserName(ldapUser == null ? login : ldapUser.getUserPrincipalName());
        }
        return appUser;
    }

    /**
     * The local table is tried first. Only on a miss is the directory queried, and the result
     * stored through createIfNotDuplicate.
     */
    private LdapUser readLdapUser(
        String login, DomainUser domainUser, LdapServer server
    ) {
        LdapUser ldapUser = findLdapUserInDb(login, domainUser, server);
        if (ldapUser == null) {
            ldapUser = findInLdapAndPersistLdapUser(domainUser, server);
        }
        return ldapUser;
    }

    private LdapUser findInLdapAndPersistLdapUser(
        DomainUser domainUser, LdapServer ldapServer
    ) {
        LdapUser ldapUser = activeDirectoryAccessObject.getAndVerify(domainUser, ldapServer);
        return ldapUserService.createIfNotDuplicate(ldapServer.getId(), ldapUser);
    }

    private LdapUser findLdapUserInDb(
        String login, DomainUser domainUser, LdapServer server
    ) {
        logger.debug("Loading user from locally-stored directory users list");
        LdapUser ldapUser = null;
        // PRINCIPAL and DN styles look up by the full login. SAM looks up only by the user part.
        // Example: for PRINCIPAL style with no principal-name match, the case falls through to the
        // SAM lookup with domainUser.getUser(). Any other style finds nothing.
        switch (domainUser.getAccountStyle()) {
            case PRINCIPAL:
                ldapUser = ldapUserService.readByUserPrincipalName(server.getId(), login);
                if (ldapUser != null) {
                    break;
                }
                // Also try SAM lookup if userPrincipal is still null
            case SAM:
                ldapUser = ldapUserService.readBySamAccountName(server.getId(), domainUser.getUser());
                break;
            case DN:
                ldapUser = ldapUserService.readByDistinguishedName(server.getId(), login);
                break;
            default:
                break;
        }
        if (ldapUser == null) {
            logger.debug("LDAP user not found in db");
        }
        return ldapUser;
    }

    /**
     * Returns an empty immutable list in three cases: the principal is not LdapUserDetails, its
     * distinguished name is null, or the recursive search finds no groups.
     */
    private List<LdapGroup> getGroupsFromDirectory(
        LdapServer server, Authentication ldapAuth
    ) {
        List<LdapGroup> groups = Collections.emptyList();
        // In direct-groups mode, each authority name from the directory authentication is looked
        // up or created one at a time. This mode ignores the principal type.
        if (branoviaProperties.isLdapDirectGroupsOnly()) {
            Collection<? extends GrantedAuthority> authorities = ldapAuth.getAuthorities();
            logger.debug(
                "Considering only direct LDAP groups.  Groups are: {}",
                Joiner.on(", ").join(authorities)
            );
            groups = new ArrayList<>(authorities.size());
            for (GrantedAuthority grantedAuthority : authorities) {
                groups.add(findOrCreateNewGroup(server, grantedAuthority.getAuthority()));
            }
        }
        else if (ldapAuth.getPrincipal() instanceof LdapUserDetails) {
            LdapUserDetails ldapUserDetails = ((LdapUserDetails) ldapAuth.getPrincipal());
            String userDn = ldapUserDetails.getDistinguishedName();
            if (userDn != null) {
                logger.debug("Searching groups recursively");
                // The configured depth bounds how far the nested group membership is followed from
                // the user's DN.
                int maxRecursionDepth =
                    branoviaProperties.getActiveDirectoryGroupRecursiveSearchMaxDepth();
                Collection<LdapGroup> ldapGroups =
                    activeDirectoryAccessObject.getLdapUserGroupsRecursivelyByUserDn(
                        server, userDn, maxRecursionDepth
                    );
                if (!ldapGroups.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                            "Retrieved {} groups: {}", ldapGroups.size(), Joiner.on(", ")
                                .join(ldapGroups)
                        );
                    }
                    groups = new ArrayList<>(ldapGroups.size());
                    // The group names are resolved or created in one createOrRead call, rather
                    // than one call per name as in the direct mode.
                    groups.addAll(ldapGroupService.createOrRead(server, ldapGroupUtil.getNames(ldapGroups)));
                }
                else {
                    logger.debug("None groups found");
                }
            }
        }
        return groups;
    }

    /**
     * Returns the stored group for this server and name, creating it only when none exists.
     */
    private LdapGroup findOrCreateNewGroup(LdapServer server, String groupName) {
        LdapGroup result = ldapGroupService.readByLdapAndName(server, groupName);
        if (result == null) {
            result = ldapGroupService.create(server, groupName);
        }
        return result;
    }

    private AppUser createAppUserOrUpdateUserDetails(
        String login, AppUser appUser, LdapUser ldapUser, Authentication ldapAuth
    ) {
        // Values missing from the directory become empty strings. They overwrite the stored first
        // name, last name and email of an existing user, so absent directory data clears those
        // fields.
        String firstName = "", lastName = "", mail = "";
        if (ldapAuth.getPrincipal() instanceof LdapUserDetails) {
            LdapUserDetails ldapUserDetails = ((LdapUserDetails) ldapAuth.getPrincipal());

            firstName = Strings.nullToEmpty(ldapUserDetails.getFirstName());
            lastName = Strings.nullToEmpty(ldapUserDetails.getLastName());
            mail = Strings.nullToEmpty(ldapUserDetails.getMail());
        }
        if (appUser == null) {
            // A user seen for the first time is created with IMPLICIT status, LDAP authentication
            // on and API access off. Its username follows the same rule as the lookup in
            // findAppUserFor.
            appUser = new AppUser();
            appUser.setUsername(ldapUser == null ? login : ldapUser.getUserPrincipalName());
            appUser.setLdapAuth(true);
            appUser.setApiAccessAllowed(false);
            appUser.setStatus(UserStatus.IMPLICIT);
        }
        else {
            appUser.setAdmin(appUser.isAdmin());
        }
        // An existing directory-user link is kept. A link is only added when none is set.
        if ((appUser.getLdapUser() == null) && (ldapUser != null)) {
            appUser.setLdapUser(ldapUser);
        }
        appUser.setFirstName(firstName);
        appUser.setLastName(lastName);
        appUser.setEmail(mail);

        return appUser;
    }

    private void throwIfUserHasNoRightsAtAll(
        String login, List<LdapGroup> ldapGroups, AppUser appUser
    ) {
        // Access is denied only when all three tests fail: the user has no authorities, no group
        // is explicit, and the user is not ACTIVE. Example: a first-time login has a null appUser,
        // so it passes only if at least one of its groups is explicit.
        if (!hasUserAnyRights(appUser) && !hasGroupsAnyRights(ldapGroups) &&
            !userIsActive(appUser)) {

            if (logger.isWarnEnabled()) {
                logger.warn("User '{}' doesn't have any permissions", login);
            }

            throw new AppAuthenticationException(
                Messages.message("gwtrpc_access_denied")
            );
        }
    }

    private void throwIfUserDisabled(AppUser appUser) {
        // A null user passes this check; only a loaded user whose enabled flag is false is
        // rejected.
        if ((appUser != null) && !appUser.isEnabled()) {
            if (logger.isWarnEnabled()) {
                logger.warn("User '{}' is disabled", appUser.getFullName());
            }
            throw new AppAuthenticationException(
                Messages.message("gwtrpc_ldap_user_disabled")
            );
        }
    }

    private boolean userIsActive(AppUser appUser) {
        return (appUser != null && UserStatus.ACTIVE.equals(appUser.getStatus()));
    }

    private boolean hasUserAnyRights(AppUser user) {
        return user != null && !user.getAuthorities().isEmpty();
    }

    /**
     * The first pass skips entries that are null, have an empty domain or have a null port, and
     * takes the first server whose domain matches. SAM style matches by case-insensitive
     * substring, so domain "corp" matches server domain "corp.local". Other styles need
     * case-insensitive equality. If nothing matches, the second pass takes the first server whose
     * local table holds this user.
     */
    protected LdapServer getLdapServer(DomainUser domainUser, String login) {
        LdapServer result = null;
        List<LdapServer> servers = ldapServerService.read();
        for (LdapServer server : servers) {
            if ((server == null) || Strings.isNullOrEmpty(server.getDomain()) ||
                server.getPort() == null) {

                logger.debug("There are some not configured User directories");
            }
            else {
                if (AccountStyle.SAM == domainUser.getAccountStyle()) {
                    if (Strings.isNullOrEmpty(domainUser.getDomain()) == false &&
                        server.getDomain().toLowerCase()
                            .contains(domainUser.getDomain().toLowerCase())) {

                        result = server;
                        break;
                    }
                }
                else if (server.getDomain().equalsIgnoreCase(domainUser.getDomain())) {
                    result = server;
                    break;
                }
            }
        }
        if (result == null) {
            logger.debug(
                "Domain from provided user name doesn't match a configured user directory domain. "
                    + "Try to find user by user name."
            );
            for (LdapServer ldapServer : servers) {
                LdapUser ldapUser = findLdapUserInDb(login, domainUser, ldapServer);
                if (ldapUser != null) {
                    logger.debug("User found in ldap server {}", ldapServer.getDomain());
                    result = ldapServer;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only username and password tokens, or subclasses of them, are handled by this provider.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(
            authentication
        );
    }

    private Authentication createSuccessAuthentication(
        Object principal, Authentication authentication, UserDetails user
    ) {
        UsernamePasswordAuthenticationToken result =
            new UsernamePasswordAuthenticationToken(
                principal, authentication.getCredentials(), user.getAuthorities()
            );
        // Request details such as the remote address are copied from the original token, not
        // rebuilt.
        result.setDetails(authentication.getDetails());

        return result;
    }

    private boolean hasGroupsAnyRights(List<LdapGroup> ldapGroups) {
        boolean result = false;
        // Stops at the first explicit group. An empty list yields false.
        for (LdapGroup ldapGroup : ldapGroups) {
            if (ldapGroup.isExplicit()) {
                result = true;
                break;
            }
        }

        return result;
    }
}
