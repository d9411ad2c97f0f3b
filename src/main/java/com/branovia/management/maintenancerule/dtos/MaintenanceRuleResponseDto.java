/*
 * Carries a maintenance rule's fields for responses. Lombok generates accessors, equals/hashCode,
 * a builder and both constructors. Wrapper types let every field be null.
 */
package com.branovia.management.maintenancerule.dtos;

import com.branovia.rest.dtos.SimpleDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MaintenanceRuleResponseDto {
    private Long id;
    private Long modificationTime;
    private String name;
    private String description;
    private Boolean enabled;
    private Boolean editable;
    private Long affectedEndpointsCount;
    private List<SimpleDto> smartGroups;
    private SimpleDto maintenanceWindow;
}
