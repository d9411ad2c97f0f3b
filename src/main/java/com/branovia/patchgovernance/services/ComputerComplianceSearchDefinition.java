/*
 * Declares the searchable fields of compliance rows for the query engine, pairing each public
 * field name with a typed property path that starts at a ComputerCompliance. Most paths go through
 * the row's computer, so computer attributes can be filtered on directly, while the counters,
 * type, plan and sync time are read from the row itself. ComputerComplianceServiceImpl relies on
 * the "type" and "osFamily" entries when it adds its own filters.
 */
package com.branovia.patchgovernance.services;

import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.ComputerManagement;

import org.springframework.stereotype.Component;

/**
 * Maps query field names to ComputerCompliance property paths; "deleted" and "managedBy" are the
 * names MongoStyleCommonQueries adds to computer searches, "computerId" the one the automation
 * activities scope by.
 */
@Component
public class ComputerComplianceSearchDefinition implements EntitySearchDefinition<ComputerCompliance> {

    /**
     * Registers every field in one fluent chain; the field type chosen for each path is what the
     * query engine uses for the filter values supplied under that name.
     */
    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Several public names differ from their properties (ip reads computer.ipAddress,
        // computerName reads computer.endpointName, noMaintenanceEntry reads
        // computer.maintenanceWindowNoEntry). The group fields walk the collection
        // computer.groups, and four of the maintenance flags read cached properties while
        // maintenanceWindowTimeout does not.
        builder.addLongField("id", "id")
                .addLongField("computerId", "computer.id")
                .addStringField("computerName", "computer.endpointName")
                .addStringField("ip", "computer.ipAddress")
                .addEnumField("osName", "computer.osName", OsName.class)
                .addEnumField("osFamily", "computer.osFamily", OsFamily.class)
                .addBooleanField("deleted", "computer.deleted")
                .addEnumField("managedBy", "computer.computerManagement", ComputerManagement.class)
                .addLongField("endpointServerId", "computer.endpointServer.id")
                .addLongField("computerGroupId", "computer.groups.group.id")
                .addStringField("computerGroup", "computer.groups.group.name")
                .addEnumField("type", "type", ComputerComplianceType.class)
                .addLongField("remediationPlanId", "remediationPlan.id")
                .addIntegerField("notInstalledCount", "notInstalledCount")
                .addIntegerField("notInstalledLimitedCount", "notInstalledLimitedCount")
                .addIntegerField("installedCount", "installedCount")
                .addIntegerField("failedCount", "failedCount")
                .addIntegerField("suspension", "suspension")
                .addDateField("lastSyncTime", "lastSyncTime")
                .addBooleanField("maintenanceWindowRequired", "computer.maintenanceWindowRequiredCached")
                .addBooleanField("awaitingMaintenanceWindow", "computer.awaitingMaintenanceWindowCached")
                .addBooleanField("maintenanceWindowExpired", "computer.maintenanceWindowExpiredCached")
                .addBooleanField("maintenanceWindowTimeout", "computer.maintenanceWindowTimeout")
                .addBooleanField("noMaintenanceEntry", "computer.maintenanceWindowNoEntry")
                .addBooleanField("lowDiskSpace", "computer.lowDiskSpaceCached");
    }
}
