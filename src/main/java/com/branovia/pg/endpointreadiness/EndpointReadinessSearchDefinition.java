/*
 * Declares which EndpointReadiness properties the query engine can search on. Each public search
 * name is paired with a property path on the entity. Paths beginning with "computer." reach
 * through the related computer, and the group name and id paths cross its group memberships. The
 * remaining paths are the readiness entity's own per-criterion statuses, ratio and timestamps. It
 * is registered as a Spring component and keeps no state.
 */
package com.branovia.pg.endpointreadiness;

import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.ComputerManagement;

import org.springframework.stereotype.Component;

@Component
public class EndpointReadinessSearchDefinition implements EntitySearchDefinition<EndpointReadiness> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // The first argument is the name searches use and the second is the entity path, so the
        // two can differ: lastTested reads lastTimeTested, lastReady reads lastTimeReady and
        // lastReportedTime reads the endpoint server's lastStatusCollected. Changing the second
        // argument after a property rename keeps the search name as it is. Enum fields also pass
        // the enum class their values belong to, and every readiness criterion uses
        // ReadinessCriteriaStatus.
        builder
                .addLongField("id", "id")
                .addStringField("ip", "computer.ipAddress")
                .addStringField("computerName", "computer.endpointName")
                .addEnumField("computerOsName", "computer.osName", OsName.class)
                .addEnumField("computerOsFamily", "computer.osFamily", OsFamily.class)
                .addStringField("computerGroup", "computer.groups.group.name")
                .addLongField("computerGroupId", "computer.groups.group.id")
                .addEnumField("computerManagement", "computer.computerManagement", ComputerManagement.class)
                .addEnumField("connectorReady", "connectorReady", ReadinessCriteriaStatus.class)
                .addEnumField("advisoriesReady", "advisoriesReady", ReadinessCriteriaStatus.class)
                .addEnumField("packagesReady", "packagesReady", ReadinessCriteriaStatus.class)
                .addEnumField("repositoryReady", "repositoryReady", ReadinessCriteriaStatus.class)
                .addEnumField("subscriptionReady", "subscriptionReady", ReadinessCriteriaStatus.class)
                .addEnumField("psVersionReady", "psVersionReady", ReadinessCriteriaStatus.class)
                .addEnumField("psPolicyReady", "psPolicyReady", ReadinessCriteriaStatus.class)
                .addEnumField("wuaCommunicationReady", "wuaCommunicationReady", ReadinessCriteriaStatus.class)
                .addEnumField("wsusAutomaticUpdatesReady", "wsusAutomaticUpdatesReady", ReadinessCriteriaStatus.class)
                .addEnumField("ready", "ready", ReadinessCriteriaStatus.class)
                .addIntegerField("readinessRatio", "readinessRatio")
                .addIntegerField("readySortable", "readySortable")
                .addDateField("lastReportedTime", "computer.endpointServer.lastStatusCollected")
                .addDateField("lastTested", "lastTimeTested")
                .addLongField("endpointServerId", "computer.endpointServer.id")
                .addDateField("lastReady", "lastTimeReady");
    }
}
