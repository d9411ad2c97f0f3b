/*
 * Manages which global saved filters are scoped to single users and to directory groups. The add
 * and delete methods load the user or group, which must exist, then load the filters by name and
 * change each filter's scoped-user or scoped-group collection inside a transaction; no repository
 * save is called here. The read methods turn filters into Scope values and mark those reached
 * through a user's groups as inherited. Holders of MANAGE_GLOBAL_SMART_GROUPS cannot be given
 * scopes and always read back an empty result.
 */
package com.branovia.core.filters.services;

import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.repositories.SavedFilterRepository;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScopeServiceImpl implements ScopeService {

	private final Logger LOG = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private SavedFilterReadGlobalService savedFilterReadGlobalService;
	/**
	 * Injected lazily, so Spring supplies a proxy that resolves the real bean on first use.
	 */
	@Autowired
	@Lazy
	private NewUserService userService;
	@Autowired
	private SavedFilterRepository savedFilterRepository;
	@Autowired
	private LdapGroupService ldapGroupService;
	@Autowired
	private PermissionService permissionService;
	
	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void addOnUser(long userId, String...savedFiltersNames) {
	    // A null or empty name array makes the call a no-op, so the user is not even looked up.
	    if (ArrayUtils.isNotEmpty(savedFiltersNames)) {
	        AppUser userToScope = userService.readByIdAndVerifyExistence(userId);
	        // Runs before any filter is read, so a user holding the manage permission gets an
	        // IllegalArgumentException and no filter changes.
	        verifyUserDoNotHaveManagePermission(userToScope);
	        
	        // Uses the verifying read, unlike the delete methods, which use the plain
	        // readGlobalByName.
	        Collection<SavedFilter> savedFilters = savedFilterReadGlobalService.readGlobalByNameAndVerifyExistence(savedFiltersNames);
	        for (SavedFilter savedFilter : savedFilters) {
	            // Logged for every named filter, including filters the user is already scoped to.
	            logAddScope(userToScope.getUsername(), savedFilter.getName());
	            // The membership check keeps duplicates out, so scoping a user twice to the same
	            // filter leaves that filter unchanged.
	            if (!savedFilter.getScopedUsers().contains(userToScope)) {
	                savedFilter.addScopedUser(userToScope);
	            }
	        }
	    }
	}

	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
    public void addOnGroup(long groupId, String... savedFiltersNames) {
        if (ArrayUtils.isNotEmpty(savedFiltersNames)) {
            LdapGroup groupToScope = ldapGroupService.readByIdAndVerifyExistence(groupId);
            // Same guard as for users, but it checks the group's own permissions.
            verifyLdapGroupDoNotHaveManagePermission(groupToScope);
            
            Collection<SavedFilter> savedFilters = savedFilterReadGlobalService.readGlobalByNameAndVerifyExistence(savedFiltersNames);
            for (SavedFilter savedFilter : savedFilters) {
                logAddScope(groupToScope.getName(), savedFilter.getName());
                if (!savedFilter.getScopedLdapGroups().contains(groupToScope)) {
                    savedFilter.addScopedLdapGroup(groupToScope);
                }
            }
        }
    }
	
	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void deleteFromUser(long userId, String...savedFiltersNames) {
	    if (ArrayUtils.isNotEmpty(savedFiltersNames)) {
	        AppUser userToUnscope = userService.readByIdAndVerifyExistence(userId);

	        // No permission check is made on removal, so a scope can be removed from any existing
	        // user.
	        Collection<SavedFilter> savedFilters = savedFilterReadGlobalService.readGlobalByName(savedFiltersNames);
	        delete(userToUnscope, savedFilters);
	    }
	}
	
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void deleteFromGroup(long groupId, String...savedFiltersNames) {
	    if (ArrayUtils.isNotEmpty(savedFiltersNames)) {
	        LdapGroup groupToUnscope = ldapGroupService.readByIdAndVerifyExistence(groupId);
	        
	        Collection<SavedFilter> savedFilters = savedFilterReadGlobalService.readGlobalByName(savedFiltersNames);
	        delete(groupToUnscope, savedFilters);
        }
	}

	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void deleteAllFromUser(long userId) {
	    AppUser userToUnscope = userService.readByIdAndVerifyExistence(userId);

	    // Only filters that currently list this user are loaded, so every scope the user has is
	    // removed and no other filter is touched.
	    Collection<SavedFilter> savedFilters = savedFilterRepository.findByScopedUsers(userToUnscope);
	    delete(userToUnscope, savedFilters);
	}
	
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional
    public void deleteAllFromGroup(long groupId) {
        LdapGroup ldapGroupToUnscope = ldapGroupService.readByIdAndVerifyExistence(groupId);

        Collection<SavedFilter> savedFilters = savedFilterRepository.findByScopedWithLdapGroup(ldapGroupToUnscope);
        delete(ldapGroupToUnscope, savedFilters);
    }
	
	@PermitAll
	@Transactional(readOnly = true)
	public Collection<Long> readIds(AppUser appUser) {
		// Inherits read's rules: a user with the manage permission yields an empty list, and the
		// order follows the HashSet built there.
		Collection<Scope> scopes = read(appUser);
        Collection<Long> ids = new ArrayList<Long>(scopes.size());
        for (Scope scope : scopes) {
            ids.add(scope.getId());
        }
        return ids;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public Collection<Scope> readByUserId(long userId) {
		AppUser user = userService.readByIdAndVerifyExistence(userId);
		return read(user);
	}
	
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
    public Collection<Scope> readByGroupId(long groupId) {
	    LdapGroup ldapGroup = ldapGroupService.readByIdAndVerifyExistence(groupId);
	    Collection<Scope> result = Collections.emptyList();
	    // Admin status comes from the group's own flag here, not from permissionService as in
	    // read.
	    if (!ldapGroup.isAdmin()) {
	        // Filters are read for this group alone and marked not inherited, because they are
	        // scoped directly on the group.
	        Collection<SavedFilter> savedFilters = readByLdapGroups(Collections.singletonList(ldapGroup));
	        result = toScopes(savedFilters, false);
	    }
	    return result;
	}
	
	@PermitAll
	@Transactional(readOnly = true)
	public Collection<Scope> read(AppUser user) {
	    Collection<Scope> result = Collections.emptyList();
	    // Users allowed to manage global smart groups are never restricted, so they get the
	    // immutable empty list.
	    if (!permissionService.hasPermissions(user, Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
	        Collection<SavedFilter> savedFiltersByUser = savedFilterRepository.findByScopedUsers(user);
	        Collection<SavedFilter> savedFiltersByGroups = readByLdapGroups(user.getGroups());
	        // Filters reached through group membership become inherited scopes, and filters scoped
	        // on the user directly do not.
	        Collection<Scope> byGroupsScope = toScopes(savedFiltersByGroups, true);
	        Collection<Scope> userScopes = toScopes(savedFiltersByUser, false);
	    
	        // Direct scopes are added before inherited ones; HashSet.addAll does not replace an
	        // element already present, so where Scope equality treats two scopes as equal, the
	        // direct one is kept.
	        result = new HashSet<Scope>(savedFiltersByUser.size() + savedFiltersByGroups.size());
	        result.addAll(userScopes);
	        result.addAll(byGroupsScope);
	    }
		return result;
	}

    private Collection<Scope> toScopes(Collection<SavedFilter> savedFilters, boolean inherited) {
        // Null or empty input returns an immutable empty list, which callers must not add to.
        Collection<Scope> result = Collections.emptyList();
	    if (CollectionUtils.isNotEmpty(savedFilters)) {
	        result = new ArrayList<Scope>(savedFilters.size());
	        for (SavedFilter savedFilter : savedFilters) {
	            Scope scope = new Scope();
	            // Only the name, filter text and id are copied; the setters return the Scope,
	            // which lets the calls chain.
	            scope.setName(savedFilter.getName())
	                .setFilter(savedFilter.getFilter())
	                .setId(savedFilter.getId())
	                .setInherited(inherited);
	            result.add(scope);
	        }
	    }
	    return result;
    }

    private Collection<SavedFilter> readByLdapGroups(Collection<LdapGroup> ldapGroups) {
        // Results from each group are joined without removing duplicates, so a filter scoped to
        // two of the user's groups appears twice. An empty group collection gives an empty list.
        Collection<SavedFilter> result = new LinkedList<SavedFilter>();
        for (LdapGroup group : ldapGroups) {
            result.addAll(savedFilterRepository.findByScopedWithLdapGroup(group));
        }
        return result;
    }
	
	/**
	 * The localized message is logged at warn level and then thrown as an
	 * IllegalArgumentException, which stops the add before any filter is read.
	 */
	private void verifyUserDoNotHaveManagePermission(AppUser userToScope) {
	    if (permissionService.hasPermissions(userToScope, Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
	        String msg = Messages.message("service_scope_on_admin_user");
	        if (LOG.isWarnEnabled()) {
                LOG.warn(msg);
            }
	        throw new IllegalArgumentException(msg);
	    }
	}
	
	private void verifyLdapGroupDoNotHaveManagePermission(LdapGroup groupToScope) {
        if (permissionService.hasPermissions(groupToScope, Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
            String msg = Messages.message("service_scope_on_admin_group");
            if (LOG.isWarnEnabled()) {
                LOG.warn(msg);
            }
            throw new IllegalArgumentException(msg);
        }
    }
	
	private void logDeleteScope(String unscopedEntityName, String... savedFiltersNames) {
        logScope("Deleting from", unscopedEntityName, savedFiltersNames);
	}

    private void logAddScope(String scopedEntityName, String... savedFiltersNames) {
        logScope("Adding to", scopedEntityName, savedFiltersNames);
    }
    
    /**
     * For example, logScope("Adding to", "user1", "Servers") logs "Adding to user1 the following
     * global filter: [Servers]".
     */
    private void logScope(String action, String entityName, String... savedFiltersNames) {
        if (LOG.isInfoEnabled()) {
            LOG.info(action + " " + entityName + " the following global filter: " + Arrays.toString(savedFiltersNames));
        }
    }
    
    /**
     * Removes the user without checking membership first; each filter is logged on its own line.
     */
    private void delete(AppUser userToUnscope, Collection<SavedFilter> savedFilters) {
        for (SavedFilter savedFilter : savedFilters) {
            logDeleteScope(userToUnscope.getUsername(), savedFilter.getName());
            savedFilter.removeScopedUser(userToUnscope);
        }
    }

    /**
     * Group counterpart of the user delete, logging the group's name for each filter.
     */
    private void delete(LdapGroup groupToUnscope, Collection<SavedFilter> savedFilters) {
        for (SavedFilter savedFilter : savedFilters) {
            logDeleteScope(groupToUnscope.getName(), savedFilter.getName());
            savedFilter.removeScopedLdapGroup(groupToUnscope);
        }
    }
    
}
