package com.branovia.management.maintenancerule.repositories;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The name of a maintenance rule and whether it is enabled.
 */
@Getter
@AllArgsConstructor
public class MaintenanceRuleRepoDto {
    private String name;
    private Boolean enabled;
}
