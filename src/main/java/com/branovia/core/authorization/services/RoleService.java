/*
 * Declares creating, renaming, re-permissioning, deleting and reading roles, including reading a
 * user's roles as RoleBo entries that carry an inherited flag.
 */
package com.branovia.core.authorization.services;

import com.branovia.core.authorization.entities.RoleBo;
import com.branovia.model.AppUser;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.Collection;
import java.util.List;

public interface RoleService {

    Role create(String name, List<Permission> permissions);

    void updateName(long roleId, String name);

    void updatePermissions(long roleId, List<Permission> permissions);

    /**
     * Takes role ids as varargs, so several roles can be deleted in one call.
     */
    void delete(long... roleId);

    Collection<RoleBo> readByUserWithInheritance(AppUser appUser);

    Role readById(Long id);

    Role readByIdAndVerifyExistence(long id);

    Role readByName(String roleName);

    List<Role> read();
}
