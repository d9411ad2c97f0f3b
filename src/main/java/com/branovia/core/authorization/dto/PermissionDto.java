package com.branovia.core.authorization.dto;

import com.branovia.model.shared.Permission;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One permission as the client shows it: the constant's name and its display label.
 */
@Data
@NoArgsConstructor
public class PermissionDto {
    private String name;
    private String displayName;

    public PermissionDto(Permission permission) {
        this.name = permission.name();
        this.displayName = permission.getDisplayName();
    }
}
