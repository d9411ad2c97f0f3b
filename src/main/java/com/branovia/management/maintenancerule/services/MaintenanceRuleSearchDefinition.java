/*
 * Registers which MaintenanceRule fields a JSON query may filter or sort on, mapping each public
 * name to its entity path. groupId reaches through the savedFilters collection, so rules can be
 * found by smart group.
 */
package com.branovia.management.maintenancerule.services;

import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class MaintenanceRuleSearchDefinition implements EntitySearchDefinition<MaintenanceRule> {
    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addLongField("priority", "priority")
                .addStringField("name", "name")
                .addBooleanField("enabled", "enabled")
                .addLongField("maintenanceWindowId", "maintenanceWindow.id")
                .addLongField("groupId", "savedFilters.id");
    }
}
