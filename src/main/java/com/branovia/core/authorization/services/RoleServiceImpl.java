/*
 * Creates, renames, re-permissions and deletes Role entities for callers holding MANAGE_USERS, and
 * writes an audit entry for each change. Role names are trimmed before they are stored and must be
 * unique regardless of case. Rename and permission updates change the entity loaded in the same
 * transaction and never pass it to save. Deleting roles also evicts LdapGroup and AppUser entries
 * from the JPA shared cache. readByUserWithInheritance is open to all callers and wraps a user's
 * roles as RoleBo objects marked direct or inherited.
 */
package com.branovia.core.authorization.services;

import static com.branovia.core.localization.services.Messages.message;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.entities.RoleBo;
import com.branovia.core.authorization.repositories.RoleRepository;
import com.branovia.core.authorization.utils.LdapGroupUtil;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleServiceImpl implements RoleService {

	private RoleRepository repository;
	private LogService logService;
	private LdapGroupUtil ldapGroupUtil;

	/**
	 * Used only for its shared cache in delete.
	 */
	@PersistenceUnit
	private EntityManagerFactory entityManagerFactory;

	@Autowired
	public void setRepository(RoleRepository repository) {
		this.repository = repository;
	}

	@Autowired
	public void setLogService(LogService logService) {
		this.logService = logService;
	}

	@Autowired
	public void setLdapGroupUtil(LdapGroupUtil ldapGroupUtil) {
		this.ldapGroupUtil = ldapGroupUtil;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public Role create(String name, List<Permission> permissions) {
		// validate
		Validate.notEmpty(name, message("service_role_name_cannot_be_empty"));
		// Validate.notEmpty throws IllegalArgumentException with the localized message when the
		// value is null or empty.
		Validate.notEmpty(permissions,
				message("service_role_must_contain_permissions"));
		String trimmedName = name.trim();
		// A null id means any existing role with this name, in any case, conflicts: with "Admins"
		// stored, creating " admins " trims to "admins" and is rejected.
		verifyNameNotUsed(trimmedName, null);

		// apply
		Role role = new Role();
		role.setName(trimmedName);
		role.setPermissions(permissions);

		// audit
		logService.auditByLoggedInUser(message("logs_RoleService_createRole",
				trimmedName));

		return repository.save(role);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void updateName(long id, String name) {
		// validate
		Validate.notEmpty(name, message("service_role_name_cannot_be_empty"));
		String trimmedName = name.trim();
		Role roleToRename = readByIdAndVerifyExistence(id);

		// The check here is case-sensitive, so renaming "Admins" to "admins" goes on, and
		// verifyNameNotUsed then finds the same role, whose own id exempts it. The new name is set
		// on the loaded entity without a save call.
		if (!roleToRename.getName().equals(trimmedName)) {
			verifyNameNotUsed(trimmedName, id);

			// audit
			logService.auditByLoggedInUser(message(
					"logs_RoleService_updateRoleName", roleToRename.getName(),
					trimmedName));

			// apply
			roleToRename.setName(trimmedName);
		}
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void updatePermissions(long id, List<Permission> permissions) {
		// validate
		Validate.notEmpty(permissions,
				message("service_role_must_contain_permissions"));
		Role role = readByIdAndVerifyExistence(id);

		// apply
		List<Permission> currentPermissions = role.getPermissions();
		role.setPermissions(permissions);

		// audit
		logService.auditByLoggedInUser(message(
				"logs_RoleService_updateRolePermissions", role.getName()),
				printPermissionsDiff(currentPermissions, permissions));
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void delete(long... ids) {
		// A null or empty id array is rejected before anything is deleted.
		if (ArrayUtils.isEmpty(ids)) {
			throw new IllegalArgumentException(
					message("service_a_least_one_role_for_delete"));
		}

		// apply
		for (long id : ids) {
			// The role is read first so its name can go into the audit entry; an id that matches
			// no role gives null here and no audit entry is written.
			Role deletedRole = readById(id);
			repository.deleteById(id);

			// audit
			if (deletedRole != null) {
				logService.auditByLoggedInUser(message(
						"logs_RoleService_deleteRole", deletedRole.getName()));
			}
		}

		// evict cached groups and users, which may still reference the
		// deleted roles
		entityManagerFactory.getCache().evict(LdapGroup.class);
		entityManagerFactory.getCache().evict(AppUser.class);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public Collection<RoleBo> readByUserWithInheritance(AppUser user) {
		// Direct roles are marked as not inherited; the group roles added below are marked as
		// inherited.
		Collection<RoleBo> directRoles = toRoleBo(user.getRoles(), false);
		Collection<RoleBo> result = directRoles;

		// Only LDAP-authenticated users get group roles; the HashSet keeps one entry for each set
		// of RoleBo values that RoleBo's equals treats as the same.
		if (user.getLdapAuth()) {
			result = new HashSet<>();
			result.addAll(directRoles);
			result.addAll(toRoleBo(ldapGroupUtil.collectRoles(user.getGroups()), true));
		}

		return result;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public Role readById(Long id) {
		// Returns null for an unknown id; readByIdAndVerifyExistence turns that into an exception.
		return repository.findById(id).orElse(null);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public List<Role> read() {
		return repository.findAll();
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public Role readByIdAndVerifyExistence(long id) {
		Role role = readById(id);
		Validate.notNull(role, message("service_role_does_not_exist"));

		return role;
	}

	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public Role readByName(String name) {
		return repository.findByNameIgnoreCase(name);
	}

	/**
	 * Passing the role's own id lets a role keep its own name; a null id never matches, because
	 * Long.equals(null) is false.
	 */
	private void verifyNameNotUsed(String name, Long id) {
		Role role = readByName(name);

		if (role != null && !role.getId().equals(id)) {
			throw new IllegalArgumentException(
					message("service_role_name_should_be_unique"));
		}
	}

	/**
	 * Keeps the input order and tags every wrapper with the same inherited flag.
	 */
	private Collection<RoleBo> toRoleBo(Collection<Role> roles, boolean inherited) {
		Collection<RoleBo> roleBos = new ArrayList<>(roles.size());

		for (Role role : roles) {
			roleBos.add(new RoleBo().setRole(role).setInherited(inherited));
		}

		return roleBos;
	}

	/**
	 * Example: current {A, B} and new {B, C} give added "C", removed "A" and the full list "B, C".
	 * ImmutableSet and Sets.difference keep the order in which the input was iterated.
	 */
	private String printPermissionsDiff(
			Collection<Permission> currentPermissions,
			Collection<Permission> newPermissions) {
		Set<Permission> current = ImmutableSet.copyOf(currentPermissions);
		Set<Permission> requested = ImmutableSet.copyOf(newPermissions);
		String added = prettyPrintPermissionSet(Sets.difference(requested,
				current));
		String removed = prettyPrintPermissionSet(Sets.difference(current,
				requested));

		return message("logs_RoleService_updateRolePermissionsDetails", added,
				removed, prettyPrintPermissionSet(requested));
	}

	/**
	 * Joins display names with ", "; an empty set gives an empty string.
	 */
	private String prettyPrintPermissionSet(Collection<Permission> permissions) {
		return FluentIterable.from(permissions)
				.transform(new Function<Permission, String>() {

					@Override
					public String apply(Permission input) {
						return input.getDisplayName();
					}

				}).join(Joiner.on(", "));
	}

}
