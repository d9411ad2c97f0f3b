/*
 * Response body for the permission listing: permissions without a section, plus one entry per
 * named section.
 */
package com.branovia.core.authorization.dto;

import java.util.List;

import lombok.Data;

@Data
public class PermissionBySectionDto {
    private List<PermissionDto> noSectionPermissions;
    private List<PermissionSectionDto> sections;
}
