/*
 * Registers the fields that queries on PgComputer may use, pairing each public field name with an
 * entity property path and a type. The query engine uses the type to parse and compare values, so
 * enum fields accept only constants of the named enum.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.GroupStatus;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.ComputerManagement;

import org.springframework.stereotype.Component;

/**
 * Maps query field names to PgComputer property paths, for the computer searches of
 * PgComputerService (maintenance windows of servers, group assignment by query).
 */
@Component
public class PgComputerSearchDefinition implements EntitySearchDefinition<PgComputer> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Dotted paths follow associations. For example, groupId 5 matches a computer with any
        // group link to group 5, through groups.group.id. Public names may differ from properties,
        // as computerName does from endpointName.
        builder.addLongField("id", "id")
                .addStringField("computerName", "endpointName")
                .addStringField("uid", "uid")
                .addStringField("fullDomainName", "fullDomainName")
                .addStringField("ip", "ipAddress")
                .addEnumField("osName", "osName", OsName.class)
                .addEnumField("osFamily", "osFamily", OsFamily.class)
                .addEnumField("computerManagement", "computerManagement", ComputerManagement.class)
                .addBooleanField("deleted", "deleted")
                .addLongField("endpointServerId", "endpointServer.id")
                .addLongField("maintenanceWindowId", "maintenanceWindow.id")
                .addStringField("maintenanceWindowName", "maintenanceWindow.name")
                .addLongField("groupId", "groups.group.id")
                .addStringField("groupName", "groups.group.name")
                .addLongField("smartGroupId", "groups.group.savedFilter.id")
                .addEnumField("groupStatus", "groupStatus", GroupStatus.class)
                .addStringField("wsusUid", "wsusUid");
    }
}
