package com.branovia.management.maintenancerule.dtos;

import java.util.List;

import lombok.Data;

/**
 * A maintenance rule as the REST endpoints take it: the maintenance window and the smart groups by
 * id.
 */
@Data
public class MaintenanceRuleDto {
    private String name;
    private String description;
    private Long maintenanceWindow;
    private Boolean enabled;
    private List<Long> smartGroups;
}
