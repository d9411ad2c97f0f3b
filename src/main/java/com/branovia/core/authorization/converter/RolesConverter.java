/*
 * Maps a Role entity to the RoleDto that the client receives.
 */
package com.branovia.core.authorization.converter;

import com.branovia.core.authorization.dto.RoleDto;
import com.branovia.model.Role;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

@Component
public class RolesConverter {

    public RoleDto toDto(Role role) {
        RoleDto dto = new RoleDto();
        dto.setId(role.getId());
        dto.setName(role.getName());
        // The permissions go into a new list, so adding to or removing from the DTO's list leaves
        // the role's collection as it was. Null permissions stay null.
        dto.setPermissions(role.getPermissions() == null ? null : new ArrayList<>(role.getPermissions()));
        return dto;
    }
}
