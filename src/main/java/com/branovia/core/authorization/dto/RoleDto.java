/*
 * A role with its id, name and permission constants, as RolesConverter fills it.
 */
package com.branovia.core.authorization.dto;

import com.branovia.model.shared.Permission;

import java.util.List;

import lombok.Data;

@Data
public class RoleDto {
    private Long id;
    private String name;
    private List<Permission> permissions;
}
