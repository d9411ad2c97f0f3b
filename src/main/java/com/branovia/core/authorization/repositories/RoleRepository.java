/*
 * Spring Data repository for roles, adding a case-insensitive lookup by role name.
 */
package com.branovia.core.authorization.repositories;

import com.branovia.model.Role;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, Long> {

    Role findByNameIgnoreCase(String name);
}
