/*
 * Keeps local records of directory groups, one per server and name, and manages the rights
 * attached to them. The LDAP login provider calls create, createOrRead, readByLdapAndName and
 * isAnyGroupOfAdmin to turn a user's directory groups into stored groups and to test for admin
 * rights. deleteAllRights and updateRoles change a group's rights. Both clear the group's scopes
 * through ScopeService and write an audit entry through LogService. The collaborators are set by
 * setter injection, and the rights methods that change data run in one transaction each, so a
 * failed step rolls back the others.
 */
package com.branovia.core.authorization.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.repositories.LdapGroupRepository;
import com.branovia.core.authorization.utils.RoleUtil;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local copies of directory groups, identified by server and by name ignoring case. Most methods
 * require MANAGE_USERS.
 */
@Service
public class LdapGroupServiceImpl implements LdapGroupService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These stay null until Spring calls the setters below, so the service works only as a
     * Spring-managed bean.
     */
    private LdapGroupRepository ldapGroupRepository;
    private ScopeService scopeService;
    private LogService logService;
    private RoleService roleService;
    private RoleUtil roleUtil;

    @Autowired
    public void setLdapGroupRepository(LdapGroupRepository ldapGroupRepository) {
        this.ldapGroupRepository = ldapGroupRepository;
    }

    /**
     * Injected lazily, so the real bean is resolved on the first call.
     */
    @Autowired
    public void setScopeService(@Lazy ScopeService scopeService) {
        this.scopeService = scopeService;
    }

    @Autowired
    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    @Autowired
    public void setRoleService(RoleService roleService) {
        this.roleService = roleService;
    }

    @Autowired
    public void setRoleUtil(RoleUtil roleUtil) {
        this.roleUtil = roleUtil;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public LdapGroup create(LdapServer ldapServer, String name) {
        // A blank name or a null server is rejected before anything is saved.
        if (StringUtils.isBlank(name) || ldapServer == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Couldn't save group " + name + " on group " + ldapServer);
            }
            // The message is the raw key. It is not resolved through Messages as in
            // readByIdAndVerifyExistence.
            throw new IllegalArgumentException("ldap_failed_to_save_ldap_group_invalid_params");
        }
        LdapGroup ldapGroup = new LdapGroup();
        ldapGroup.setName(name);
        ldapGroup.setLdapServer(ldapServer);

        // The saved instance returned by the repository is what callers get and should keep using.
        return ldapGroupRepository.save(ldapGroup);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public List<LdapGroup> createOrRead(LdapServer ldapServer, String... groupNames) {
        // Each name is looked up first and created only on a miss. The result has one entry per
        // input name, in input order. For example, ["a", "b"] with only "a" stored reads "a",
        // creates "b" and returns both.
        List<LdapGroup> result = new ArrayList<>(groupNames.length);
        if (ArrayUtils.isNotEmpty(groupNames)) {
            for (String groupName : groupNames) {
                LdapGroup currentGroup = readByLdapAndName(ldapServer, groupName);
                if (currentGroup == null) {
                    currentGroup = create(ldapServer, groupName);
                }
                result.add(currentGroup);
            }
        }
        return result;
    }

    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
    public LdapGroup readById(long id) {
        // A missing id gives null here; readByIdAndVerifyExistence turns that into an exception.
        return ldapGroupRepository.findById(id).orElse(null);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
    public LdapGroup readByLdapAndName(LdapServer ldapServer, String name) {
        // The name match ignores case, so "Admins" and "admins" on one server are the same group.
        return ldapGroupRepository.findByNameIgnoreCaseAndLdapServer(name, ldapServer);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
    public LdapGroup readByIdAndVerifyExistence(long id) {
        LdapGroup ldapGroup = readById(id);
        if (ldapGroup == null) {
            String msg = Messages.message("service_cant_find_ldap_group");
            if (logger.isWarnEnabled()) {
                logger.warn(msg);
            }
            throw new IllegalArgumentException(msg);
        }
        return ldapGroup;
    }

    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void deleteAllRights(long id) {
        // Throws IllegalArgumentException for an unknown id.
        LdapGroup ldapGroup = readByIdAndVerifyExistence(id);

        // Scopes are removed first, so a failure here rolls back before any flag is changed.
        scopeService.deleteAllFromGroup(id);

        // With explicit cleared, the group no longer counts in hasGroupsAnyRights or in
        // isAnyGroupOfAdmin at login.
        ldapGroup.setExplicit(false);
        // No save call follows. The cleared flags rely on the group read above being managed
        // within this transaction.
        ldapGroup.setAdmin(false);
        ldapGroup.setEnabled(false);
        ldapGroup.setRoles(Collections.emptyList());
        // Roles and tools end up empty, not null, so later reads can iterate them without a null
        // check.
        ldapGroup.setTools(new String[0]);

        logService.auditByLoggedInUser(
            Messages.message("logs_LdapGroupService_ldapGroupRightsRemoved", ldapGroup.getName())
        );
    }

    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
    public Collection<LdapGroup> readAllExplicit() {
        // Only groups with the explicit flag set are returned, which are the groups that can grant
        // rights at login.
        return ldapGroupRepository.findDistinctByIsExplicit(true);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean isAnyGroupOfAdmin(Collection<LdapGroup> ldapGroups) {
        // A null or empty collection gives false. A group counts only when it is both explicit and
        // admin, so an admin group with explicit cleared by deleteAllRights no longer grants
        // admin.
        boolean result = false;
        if (ldapGroups != null) {
            for (LdapGroup ldapGroup : ldapGroups) {
                if (ldapGroup.isExplicit() && ldapGroup.isAdmin()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void updateRoles(long ldapGroupId, long... roleIds) {
        LdapGroup ldapGroup = readByIdAndVerifyExistence(ldapGroupId);

        // With no role ids, the group's roles become an empty list.
        Collection<Role> roles = Collections.emptyList();
        // A null or empty roleIds array leaves roles as the empty list.
        if (ArrayUtils.isNotEmpty(roleIds)) {
            roles = new ArrayList<>(roleIds.length);
            for (long roleId : roleIds) {
                // Every id is verified before setRoles runs. An unknown id throws and leaves the
                // group's roles unchanged. Repeated ids add the same role more than once.
                roles.add(roleService.readByIdAndVerifyExistence(roleId));
            }
        }
        ldapGroup.setRoles(roles);
        // If any assigned role carries MANAGE_GLOBAL_SMART_GROUPS, the group's scopes are cleared.
        if (roleUtil.containsPermission(roles, Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
            scopeService.deleteAllFromGroup(ldapGroupId);
        }

        // Role changes on admin groups are not audited.
        if (!ldapGroup.isAdmin()) {
            // The details message, built from the group name and the roles text, is nested as the
            // second argument of the outer audit message.
            logService.auditByLoggedInUser(
                Messages.message(
                    "logs_LdapGroupService_rolesUpdate",
                    new String[]{
                        ldapGroup.getName(),
                        Messages.message(
                            "logs_UserService_rolesUpdate_details",
                            new String[]{
                                ldapGroup.getName(), roleUtil.buildRolesStringForAudit(roles)
                            }
                        )
                    }
                )
            );
        }
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteTool(String toolName) {
        // Names are matched in lower case. The repository query narrows the candidates, and the
        // contains check confirms the exact name before it is removed.
        String toolPermissionName = toolName.toLowerCase();
        for (LdapGroup ldapGroup : ldapGroupRepository
            .findByToolsContaining(toolPermissionName)) {
            // The group's own collection is changed in place and then set back, so the removal
            // reaches the stored group.
            Collection<String> userTools = ldapGroup.getTools();
            // Only an exact lower-case entry is removed. A tool stored as "Ping" would not match
            // "ping" and would stay.
            if (userTools.contains(toolPermissionName)) {
                userTools.remove(toolPermissionName);
                ldapGroup.setTools(userTools);
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing tool " + toolName + " from group " + ldapGroup.getName());
                }
            }
        }
    }
}
