/*
 * A named section of the client's permission list, holding PermissionDto entries.
 */
package com.branovia.core.authorization.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionSectionDto {
    private String sectionName;
    private List<PermissionDto> permissions;
}
