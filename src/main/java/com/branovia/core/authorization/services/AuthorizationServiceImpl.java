/*
 * Answers authorization questions about the signed-in user and changes admin status, tool grants
 * and enablement for app users, LDAP users and LDAP groups. Queries start from the sign-in
 * provider's UserDetails, taken as an AppUser directly or unwrapped from an API-key principal.
 * Every mutating method except deleteTool requires the MANAGE_USERS authority; the admin switches
 * load their target through a helper that refuses certain changes to the caller's own user or
 * group, then set fields on the loaded objects, with no save call in this class. Promotion to
 * admin also empties scopes, tools and roles and writes an audit entry.
 */
package com.branovia.core.authorization.services;

import com.google.common.collect.Lists;
import com.branovia.core.agents.services.BranoviaToolUtil;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.services.LdapUserService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.UserStatus;
import com.branovia.vmanage.server.service.UserDetailsWithApiKeyAsPasswordService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthorizationServiceImpl implements AuthorizationService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used both as the logged error and as the exception message when the principal is of neither
     * supported type.
     */
    private static final String SESSION_USER_IS_NOT_APP_USER_MSG =
            "The session's AppUser was requested but the session's user is not of AppUser type";

    private SignInProviderNew signInProvider;

    private BranoviaToolUtil branoviaToolUtil;

    private NewUserService userService;

    private SystemUserService systemUserService;

    private ScopeService scopeService;

    private LdapGroupService ldapGroupService;

    private LdapUserService ldapUserService;

    private LogService logService;

    private ToolService toolService;

    @Autowired
    public void setSignInProvider(final SignInProviderNew signInProvider) {
        this.signInProvider = signInProvider;
    }

    @Autowired
    public void setBranoviaToolUtil(final BranoviaToolUtil branoviaToolUtil) {
        this.branoviaToolUtil = branoviaToolUtil;
    }

    @Autowired
    @Lazy
    public void setUserService(final NewUserService userService) {
        this.userService = userService;
    }

    @Autowired
    public void setScopeService(final ScopeService scopeService) {
        this.scopeService = scopeService;
    }

    @Autowired
    public void setLdapGroupService(final LdapGroupService ldapGroupService) {
        this.ldapGroupService = ldapGroupService;
    }

    @Autowired
    public void setLdapUserService(final LdapUserService ldapUserService) {
        this.ldapUserService = ldapUserService;
    }

    @Autowired
    public void setLogService(final LogService logService) {
        this.logService = logService;
    }

    @Autowired
    public void setToolService(@Lazy final ToolService toolService) {
        this.toolService = toolService;
    }

    @Autowired
    public void setSystemUserService(final SystemUserService systemUserService) {
        this.systemUserService = systemUserService;
    }

    /**
     * Accepts two principal shapes: an AppUser itself, or an API-key principal whose wrapped
     * AppUser is returned. Anything else, a null principal included, is logged and thrown as
     * IllegalStateException, which the caller-checking methods below inherit. SUPPORTS joins a
     * running transaction but starts none.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    @PermitAll
    public AppUser readLoggedInUser() {
        final UserDetails userDetails = signInProvider.getLoggedInUser();

        if (userDetails instanceof AppUser) {
            return (AppUser) userDetails;
        } else if (userDetails instanceof UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails) {
            final var apiUser =
                    (UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails) userDetails;
            return apiUser.getUser();
        } else {
            logger.error(SESSION_USER_IS_NOT_APP_USER_MSG);
            throw new IllegalStateException(SESSION_USER_IS_NOT_APP_USER_MSG);
        }
    }

    /**
     * A null permission yields false without consulting the provider; otherwise the constant's
     * toString is the authority name checked.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    @PermitAll
    public boolean hasPermission(Permission permission) {
        boolean result = false;
        if (permission != null) {
            result = signInProvider.hasPermission(permission.toString());
        }
        return result;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public boolean isSystemUser() {
        // Compares the signed-in user with the system user by equals, so it throws like
        // readLoggedInUser for an unsupported principal.
        final var sessionUser =
                readLoggedInUser();
        return sessionUser.equals(systemUserService.readSystemUser());
    }

    /**
     * Unlike readLoggedInUser, an unrecognised or missing principal gives false rather than an
     * exception. Only the user's own flag counts; admin rights through LDAP groups are checked by
     * isAdmin(AppUser).
     */
    @Transactional(readOnly = true)
    @PermitAll
    public boolean isAdmin() {
        boolean isAdmin = false;

        final UserDetails userDetails = signInProvider.getLoggedInUser();

        if (userDetails instanceof AppUser) {
            AppUser loggedInAppUser = (AppUser) userDetails;
            isAdmin = loggedInAppUser.isAdmin();

        } else if (userDetails instanceof UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails) {
            AppUser loggedInAppUser = ((UserDetailsWithApiKeyAsPasswordService
                    .ApiAccessUserDetails) userDetails).getUser();
            isAdmin = loggedInAppUser.isAdmin();
        }

        return isAdmin;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean isAdmin(final AppUser appUser) {
        // The group check runs only for LDAP-authenticated users whose own flag is false; then the
        // result is whatever isAnyGroupOfAdmin reports for their groups.
        boolean result = appUser.isAdmin();
        if (!result && appUser.getLdapAuth()) {
            result = ldapGroupService.isAnyGroupOfAdmin(appUser.getGroups());
        }
        return result;
    }

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    @PermitAll
    public boolean canManageTools(final String... toolsNames) {
        boolean canManageAgents = true;
        // Admins and empty or null requests pass. Otherwise only requested names that the tool
        // service lists are kept, e.g. asking for [a, b] when the service lists [a, c] keeps [a],
        // and 1 differs from 2, so false; a repeated name such as [a, a] with a listed keeps both
        // and passes.
        if (!isAdmin() && ArrayUtils.isNotEmpty(toolsNames)) {

            List<String> permittedTools = Lists.newArrayList(toolsNames);
            permittedTools.retainAll(toolService.readNames());
            canManageAgents = permittedTools.size() == toolsNames.length;
        }
        return canManageAgents;
    }

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    @PermitAll
    public boolean canManageSomeBranovia() {
        // Non-admins qualify when the readable tool names include an Branovia tool.
        return isAdmin() || branoviaToolUtil.containsBranovia(toolService.readNames());
    }


    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateUserToNotAdmin(final long userId) {
        // Rejects a caller who is the target and currently admin; demotion then only clears the
        // flag, with no cleanup or audit.
        final var userToSwitchHisRole = verifyAppUserExistence(userId, false);
        userToSwitchHisRole.setAdmin(false);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateUserToAdmin(final long userId) {
        // Rejects a non-admin caller promoting themselves. An already admin target is left
        // untouched and nothing is audited.
        final var userToSwitchHisRole = verifyAppUserExistence(userId, true);
        if (!userToSwitchHisRole.isAdmin()) {

            userToSwitchHisRole.setAdmin(true);
            // Promotion empties the target's scopes, tool list and roles before the audit entry is
            // written.
            scopeService.deleteAllFromUser(userId);
            userToSwitchHisRole.setTools(new String[0]);
            userService.updateRoles(userId, new long[0]);

            //audit action
            logService.auditByLoggedInUser(Messages.message(
                    "service_user_or_group_become_administrator", new String[]{userToSwitchHisRole.getUsername()}));
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateToolsOnUser(final long userId, final String... toolsNames) {

        final var userToSetToolsOn = userService.readByIdAndVerifyExistence(userId);

        // Self-protection: isFullIntersection is true when some current tool is missing from the
        // request, so callers may add tools to themselves but not drop any; e.g. holding [a, b]
        // and requesting [a] is rejected, requesting [a, b, c] is allowed.
        if (readLoggedInUser().equals(userToSetToolsOn)
                && isFullIntersection(userToSetToolsOn.getTools(), toolsNames)) {
            throw new IllegalArgumentException(Messages.message("service_cant_switch_your_user_permission",
                    new String[0]));
        }
        // Uses isAdmin(AppUser), so users who are admin only through an LDAP group are refused
        // too; non-admin targets get the requested list as a whole replacement once every name is
        // known to the tool service.
        if (!isAdmin(userToSetToolsOn)) {
            verifyAllToolsArePermitted(toolsNames);
            userToSetToolsOn.setTools(toolsNames);
        } else {
            throw new IllegalArgumentException(Messages.message("service_cannot_modify_tool_permission_for_admin",
                    new String[0]));
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateLdapGroupToNotAdmin(final long groupId) {

        // The verify call refuses any group the caller belongs to; the demotion also marks the
        // group explicit.
        final var ldapGroup =
                verifyLdapGroupExistence(groupId, true, false);

        ldapGroup.setExplicit(true);
        ldapGroup.setAdmin(false);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateLdapGroupToAdmin(final long groupId) {
        final var ldapGroup =
                verifyLdapGroupExistence(groupId, false, true);

        // Runs when the group is either not admin or not explicit; an already explicit admin group
        // is left as is and not audited.
        if (!ldapGroup.isAdmin() || !ldapGroup.isExplicit()) {

            ldapGroup.setAdmin(true);
            ldapGroup.setExplicit(true);
            scopeService.deleteAllFromGroup(groupId);
            ldapGroup.setTools(Collections.emptyList());
            ldapGroupService.updateRoles(groupId, new long[0]);

            //audit action
            logService.auditByLoggedInUser(Messages.message(
                    "service_user_or_group_become_administrator", new String[]{ldapGroup.getName()}));
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateToolsOnLdapGroup(
            final long groupId, final String... toolsNames) {

        final var ldapGroupToSetToolsOn = ldapGroupService.readByIdAndVerifyExistence(groupId);

        // Same rule as for users: a member of this group may add tools to it but not remove any.
        if (readLoggedInUser().getGroups().contains(ldapGroupToSetToolsOn)
                && isFullIntersection(ldapGroupToSetToolsOn.getTools(), toolsNames)) {
            throw new IllegalArgumentException(Messages.message("service_cant_switch_your_group_permission",
                    new String[0]));
        }
        // Here only the group's own admin flag is checked. Setting tools also marks the group
        // explicit.
        if (!ldapGroupToSetToolsOn.isAdmin()) {
            verifyAllToolsArePermitted(toolsNames);

            ldapGroupToSetToolsOn.setExplicit(true);
            ldapGroupToSetToolsOn.setTools(toolsNames);

        } else {
            throw new IllegalArgumentException(Messages.message("service_cannot_modify_tool_permission_for_admin",
                    new String[0]));
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateLdapUserToNotAdmin(final long ldapUserId) {
        final var userToSwitchHisRole =
                verifyLdapUserExistence(ldapUserId, false);

        // An LDAP user with no linked AppUser is skipped silently; otherwise the flag is cleared
        // and an implicit status becomes active.
        final var appUser = userService.readByLdapUser(userToSwitchHisRole);
        if (appUser != null) {

            appUser.setAdmin(false);

            makeLdapUserActive(userToSwitchHisRole);
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateLdapUserToAdmin(final long ldapUserId) {
        final var userToSwitchHisRole =
                verifyLdapUserExistence(ldapUserId, true);

        final var appUser = userService.readByLdapUser(userToSwitchHisRole);
        // No-op for an unlinked LDAP user or one whose AppUser is already admin; otherwise the
        // same cleanup as updateUserToAdmin, plus status activation.
        if (appUser != null && !appUser.isAdmin()) {
            appUser.setAdmin(true);
            scopeService.deleteAllFromUser(appUser.getId());
            appUser.setTools(new String[0]);
            userService.updateRoles(appUser.getId(), new long[0]);

            makeLdapUserActive(userToSwitchHisRole);

            //audit action
            logService.auditByLoggedInUser(Messages.message(
                    "service_user_or_group_become_administrator",
                    new String[]{appUser.getUsername()}));
        }
    }


    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateToolsOnLdapUser(final long ldapUserId, final String... toolsNames) {
        final var userToSetToolsOn = ldapUserService.readByIdAndVerifyExistence(ldapUserId);
        final AppUser appUser = userService.readByLdapUser(userToSetToolsOn);
        if (appUser == null) {
            throw new IllegalArgumentException("LDAP user " + ldapUserId + " has no linked AppUser");
        }
        // Calls within this class bypass Spring proxies, so updateToolsOnUser runs under this
        // method's transaction and authorization check and applies its self and admin rules to the
        // linked AppUser.
        updateToolsOnUser(appUser.getId(), toolsNames);
    }

    @Transactional
    @PermitAll
    public void deleteTool(final String toolName) {
        // Guarded by an admin check in code rather than an authority annotation; inside this
        // branch the second isAdmin() call evaluates to true. Users are cleared before groups.
        if (isAdmin()) {
            userService.deleteTool(toolName, isAdmin());
            ldapGroupService.deleteTool(toolName);
        } else {
            throw new AccessDeniedException(Messages.message("tool.bulk.delete.from.users.or.groups",
                    new String[]{toolName}));
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateEnableLdapGroup(final long groupId, final boolean isNewGroup,
                                      final boolean isGroupEnabled) {

        final var ldapGroup = ldapGroupService.readByIdAndVerifyExistence(groupId);

        // A new group is always enabled, ignoring isGroupEnabled, and its users are enabled.
        if (isNewGroup) {
            ldapGroup.setEnabled(true);
            userService.enableUserAfterGroupEnabling(groupId);
            return;
        }

        // Users are touched only on a real state change; e.g. an enabled group with isGroupEnabled
        // false is disabled along with its users, while repeating the current value does nothing.
        if (ldapGroup.isEnabled() != isGroupEnabled) {
            ldapGroup.setEnabled(isGroupEnabled);

            if (isGroupEnabled) {
                // enable group users as they went from disabled mode
                userService.enableUserAfterGroupEnabling(groupId);
            } else {
                // disable group users as they went from enabled group
                userService.disableUserAfterGroupDisabling(groupId);
            }
        }
    }

    /**
     * Only IMPLICIT users become ACTIVE; other statuses stay. Callers check that the AppUser link
     * exists first, since this re-reads it and dereferences the result.
     */
    private void makeLdapUserActive(final LdapUser ldapUser) {
        final var user = userService.readByLdapUser(ldapUser);
        if (user.getStatus().equals(UserStatus.IMPLICIT)) {
            if (logger.isDebugEnabled()) {
                logger.debug("User " + user.getUsername() + " is now defined explicitly");
            }
            user.setStatus(UserStatus.ACTIVE);
        }
    }

    private LdapUser verifyLdapUserExistence(final long ldapUserId, final boolean toAdmin) {
        final var userToSwitchHisRole = ldapUserService.readByIdAndVerifyExistence(ldapUserId);

        final AppUser loggedInUser = readLoggedInUser();
        // Rejects only when the target is the caller's own LDAP user and the call would flip the
        // caller's admin flag; e.g. an admin calling with toAdmin true on themselves passes.
        if (userToSwitchHisRole.equals(loggedInUser.getLdapUser())
                && loggedInUser.isAdmin() != toAdmin) {
            if (logger.isWarnEnabled()) {
                logger.warn("User " + readLoggedInUser().getUsername()
                        + " tried to switch permissions from  to " + administratorOrSimpleString(toAdmin) +
                        " on himself.  This operation is not allowed.");
            }
            throw new IllegalArgumentException(Messages.message("service_cant_switch_your_user_permission",
                    new String[0]));
        }
        return userToSwitchHisRole;
    }

    private AppUser verifyAppUserExistence(final long userId, final boolean isChangeToAdmin) {
        final var userToSwitchHisRole = userService.readByIdAndVerifyExistence(userId);

        final var loggedInUser = readLoggedInUser();
        // Same rule for AppUsers: self-changes are refused only when they would alter the caller's
        // current admin flag.
        if (loggedInUser.equals(userToSwitchHisRole)
                && loggedInUser.isAdmin() != isChangeToAdmin) {

            if (logger.isWarnEnabled()) {
                logger.warn("User " + userToSwitchHisRole.getUsername() +
                        " tried to switch his role.  This operation is not allowed.");
            }
            throw new IllegalArgumentException(Messages.message("service_cant_switch_your_user_permission",
                    new String[0]));
        }

        return userToSwitchHisRole;
    }

    private LdapGroup verifyLdapGroupExistence(
            final long ldapGroupId, final boolean wasAdministrator, final boolean toAdministrator) {
        final var ldapGroup =
                ldapGroupService.readByIdAndVerifyExistence(ldapGroupId);

        // Any group the caller belongs to is refused whatever the direction; the two flags only
        // feed the warning.
        if (readLoggedInUser().getGroups().contains(ldapGroup)) {

            if (logger.isWarnEnabled()) {
                logger.warn(
                        "A user from group {} tried to switch permissions from {} to {} on his group.  " +
                                "This operation is not allowed",
                        ldapGroup.getName(),
                        administratorOrSimpleString(wasAdministrator),
                        administratorOrSimpleString(toAdministrator));
            }
            throw new IllegalArgumentException(
                    Messages.message("service_cant_switch_your_group_permission", new String[0]));
        }
        return ldapGroup;
    }


    private String administratorOrSimpleString(final boolean isAdmin) {
        return isAdmin ? "administrator" : "simple user";
    }

    private void verifyAllToolsArePermitted(final String... toolsNames) {
        // Empty or null lists pass unchecked. retainAll changes the list readNames returns, so
        // that list must be modifiable; e.g. requesting [a, x] when [a, b] exists keeps [a], 1
        // differs from 2, and the call throws.
        if (ArrayUtils.isNotEmpty(toolsNames)) {

            List<String> permittedTools = toolService.readNames();
            permittedTools.retainAll(Arrays.asList(toolsNames));
            if (permittedTools.size() != toolsNames.length) {
                throw new IllegalArgumentException(
                        Messages.message("service_cant_manage_tool_permissions_with_unpermitted_tool",
                                new String[0]));
            }
        }
    }

    private boolean isFullIntersection(
            final Collection<String> tools1, final String[] tools2) {
        // True when at least one element of tools1 is absent from tools2, i.e. the new list would
        // drop a current tool; e.g. tools1 [a, b] and tools2 [a] give an intersection of size 1
        // against 2, so true.
        return tools1.size() != CollectionUtils.intersection(tools1, Arrays.asList(tools2)).size();
    }
}
