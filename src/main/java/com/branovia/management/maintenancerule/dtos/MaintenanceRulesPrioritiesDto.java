/*
 * Pairs previous and desired priority lists. Jackson leaves a null list out of serialized JSON.
 */
package com.branovia.management.maintenancerule.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MaintenanceRulesPrioritiesDto {
    private List<Long> previousPriorities;
    private List<Long> desiredPriorities;
}
