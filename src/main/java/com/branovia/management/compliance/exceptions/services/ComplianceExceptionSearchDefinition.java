/*
 * Tells the query engine which search field names exist for compliance exceptions and which entity
 * property path each one filters on. Clients can then filter by names such as serverName while the
 * engine resolves them to paths such as endpoint.name.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.VLinkState;
import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * Registered as a component so it can be found as the EntitySearchDefinition for
 * ComplianceException.
 */
@Component
public class ComplianceExceptionSearchDefinition implements EntitySearchDefinition<ComplianceException>
{
    @Override
    public void define(EntitySearchDefBuilder builder)
    {
        // Each call pairs an exposed field name with a property path and a value kind: long,
        // string, date or an enum class that constrains accepted values. Dotted paths cross
        // associations, and tagId reaches into the endpoint's tag collection. Fields prefixed with
        // snapshot read the exception's snapshot component rather than the live rule or endpoint,
        // so the live and snapshot field pairs can give different results. Only activityId,
        // assigneeName, managementServiceId and suppressionId pass NullValueStrategy.ENTITY.
        builder.addLongField("id", "id").addEnumField("type", "type", ComplianceExceptionType.class)
                .addEnumField("severity", "severity", ComplianceSeverity.class).addStringField("cause", "cause")
                .addEnumField("status", "status", ComplianceExceptionStatus.class)
                .addEnumField("resolution", "resolution", ComplianceExceptionResolution.class).addDateField("openDate", "openDate")
                .addDateField("closeDate", "closeDate").addLongField("ruleId", "rule.id").addStringField("ruleName", "rule.name")
                .addStringField("ruleSnapshotName", "snapshot.ruleName")
                .addLongField("serverId", "endpoint.id")
                .addStringField("serverName", "endpoint.name").addStringField("serverIp", "endpoint.ip")
                .addStringField("serverHostName", "endpoint.hostName")
                .addEnumField("serverPowerState", "endpoint.powerState", EndpointServerPowerState.class).addLongField("tagId", "endpoint.tags.id")
                .addStringField("serverOs", "endpoint.guestOSFullName").addLongField("discoverySourceId", "endpoint.discoverySource.id")
                .addEnumField("connectorState", "endpoint.vlinkState", VLinkState.class).addLongField("serverSnapshotId", "snapshot.serverId")
                .addStringField("serverSnapshotName", "snapshot.serverName").addStringField("serverSnapshotIp", "snapshot.serverIps")
                .addStringField("serverSnapshotHostName", "snapshot.serverHostName")
                .addLongField("activityId", "activity.id", NullValueStrategy.ENTITY).addLongField("assigneeId", "assignee.id")
                .addStringField("assigneeName", "assignee.username", NullValueStrategy.ENTITY)
                .addLongField("managementServiceId", "rule.agentPackage.id", NullValueStrategy.ENTITY)
                .addStringField("managementServiceName", "rule.agentPackage.name").addStringField("managementServiceRevision", "rule.agentPackage.revision")
                .addStringField("managementServiceSnapshotName", "snapshot.managementServiceName")
                .addStringField("managementServiceSnapshotRevision", "snapshot.managementServiceRevision")
                .addStringField("managementToolName", "rule.agentPackage.agent.name")
                .addStringField("managementToolVersion", "rule.agentPackage.agent.version")
                .addLongField("managementToolId", "rule.tool.id").addStringField("managementToolSnapshotName", "snapshot.managementToolName")
                .addStringField("managementToolSnapshotVersion", "snapshot.managementToolVersion")
                .addLongField("suppressionId", "suppression.id", NullValueStrategy.ENTITY);
    }
}
