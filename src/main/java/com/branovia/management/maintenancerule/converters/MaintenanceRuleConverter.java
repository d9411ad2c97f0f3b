/*
 * Maps between the REST DTOs and the maintenance rule model. toEntity builds a MaintenanceRule
 * from a request, and toDTO flattens a MaintenanceRuleBo into the response shape. The window and
 * each smart group are reduced to an id and display name pair.
 */
package com.branovia.management.maintenancerule.converters;

import com.branovia.management.maintenancerule.bos.MaintenanceRuleBo;
import com.branovia.management.maintenancerule.dtos.MaintenanceRuleDto;
import com.branovia.management.maintenancerule.dtos.MaintenanceRuleResponseDto;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.SavedFilter;
import com.branovia.rest.dtos.SimpleDto;

import java.util.stream.Collectors;

public class MaintenanceRuleConverter {
    /**
     * The window and the smart groups are new objects holding only an id, and a repeated group id
     * collapses into one entry of the Set. getSmartGroups() must not return null, since it is
     * streamed directly.
     */
    public MaintenanceRule toEntity(MaintenanceRuleDto dto){
        return MaintenanceRule.builder()
                .name(dto.getName())
                .description(dto.getDescription())
                .maintenanceWindow(new MaintenanceWindow().setId(dto.getMaintenanceWindow()))
                .enabled(dto.getEnabled())
                .savedFilters(dto.getSmartGroups().stream().map(groupId -> new SavedFilter().setId(groupId)).collect(Collectors.toSet()))
                .build();
    }

    /**
     * modificationTime is the getTime() value of the BO's modify date. The maintenance window must
     * be present, because its id and name are read without a check.
     */
    public MaintenanceRuleResponseDto toDTO(MaintenanceRuleBo maintenanceRule){
        return MaintenanceRuleResponseDto.builder()
                .id(maintenanceRule.getId())
                .name(maintenanceRule.getName())
                .modificationTime(maintenanceRule.getModifyDate().getTime())
                .description(maintenanceRule.getDescription())
                .enabled(maintenanceRule.getEnabled())
                .editable(maintenanceRule.getEditable())
                .affectedEndpointsCount(maintenanceRule.getAffected())
                .maintenanceWindow(new SimpleDto()
                        .setId(maintenanceRule.getMaintenanceWindow().getId())
                        .setDisplayName(maintenanceRule.getMaintenanceWindow().getName()))
                .smartGroups(maintenanceRule.getSmartGroupsReflection().stream()
                        .map(filter -> new SimpleDto()
                                .setId(filter.getId())
                                .setDisplayName(filter.getName()))
                        .collect(Collectors.toList()))
                .build();
    }
}
