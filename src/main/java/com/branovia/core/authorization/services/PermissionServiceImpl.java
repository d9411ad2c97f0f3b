/*
 * Computes which permissions an application user or an LDAP group holds, and checks whether it
 * holds a given set of them. For a user, admin status comes from the authorization service and
 * roles come from the role service, including roles inherited through groups; for a group, both
 * come from the group itself. An admin gets the full list of permission values; anyone else gets
 * the union of their roles' permissions. The two hasPermissions methods each call the matching
 * readPermissions and test that every requested permission is in the result.
 */
package com.branovia.core.authorization.services;

import com.branovia.core.authorization.entities.RoleBo;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermissionServiceImpl implements PermissionService {

	@Autowired
	private RoleService roleService;

	/**
	 * Injected lazily, so the authorization service bean is resolved on first use rather than when
	 * this service is built.
	 */
	@Autowired
	@Lazy
	private AuthorizationService authorizationService;

	/**
	 * Fixed-size list of every Permission value, built once and handed unchanged to every admin
	 * caller, so callers share it and cannot add to it or remove from it.
	 */
	private static final Collection<Permission> ALL_PERMISSIONS = Arrays
			.asList(Permission.values());

	/**
	 * Admins get every permission; other users get the union of the
	 * permissions of their direct and inherited roles. Cached per user id.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	@PermitAll
	@Cacheable(value = "permissionsCache", key = "#appUser.id")
	public Collection<Permission> readPermissions(AppUser appUser) {
		Collection<Permission> result = ALL_PERMISSIONS;

		if (!authorizationService.isAdmin(appUser)) {
			// A set, so a permission granted by several roles is counted once: two roles both
			// granting X give a single X.
			result = new HashSet<>();

			for (RoleBo role : roleService.readByUserWithInheritance(appUser)) {
				result.addAll(role.getRole().getPermissions());
			}
		}

		return result;
	}

	@Transactional(readOnly = true)
	@PermitAll
	public Collection<Permission> readPermissions(LdapGroup ldapGroup) {
		Collection<Permission> result = ALL_PERMISSIONS;

		// The admin flag is read from the group itself, not from the authorization service.
		if (!ldapGroup.isAdmin()) {
			result = new HashSet<>();

			for (Role role : ldapGroup.getRoles()) {
				result.addAll(role.getPermissions());
			}
		}

		return result;
	}

	/**
	 * With no permissions passed, containsAll of an empty list returns true.
	 */
	@Transactional(readOnly = true)
	@PermitAll
	public boolean hasPermissions(AppUser appUser, Permission... permissions) {
		// we benefit from Permission's hashCode and equals methods
		return readPermissions(appUser).containsAll(Arrays.asList(permissions));
	}

	@Transactional(readOnly = true)
	@PermitAll
	public boolean hasPermissions(LdapGroup ldapGroup,
			Permission... permissions) {
		// we benefit from Permission's hashCode and equals methods
		return readPermissions(ldapGroup).containsAll(Arrays.asList(permissions));
	}
}
