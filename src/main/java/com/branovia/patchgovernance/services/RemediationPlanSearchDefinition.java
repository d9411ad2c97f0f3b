/*
 * Registers the query fields a RemediationPlan query may filter or sort on, and binds each field
 * name to a property path of the entity. Dotted paths reach through associations. A filter on
 * computerGroupId or workflowId therefore matches any plan whose remediation cycle has at least
 * one step with that group or workflow.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * Maps query field names to RemediationPlan property paths, for the plan queries of
 * RemediationService (batch delete, cancel, archive, search).
 */
@Component
public class RemediationPlanSearchDefinition implements EntitySearchDefinition<RemediationPlan> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Most field names equal the property they map to. createdBy is the creator's username
        // rather than the user entity. createdById, autoRPRuleId, computerGroupId and workflowId
        // expose the ids of related entities. The add method chosen gives each field its value
        // type (long, string, enum with its class, boolean, date).
        builder.addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("description", "description")
                .addEnumField("status", "status", RemediationPlanStatus.class)
                .addEnumField("creationType", "creationType", RemediationPlanType.class)
                .addEnumField("cancelledBy", "cancelledBy", RemediationPlanCancelledBy.class)
                .addBooleanField("archived", "archived")
                .addBooleanField("emergencyPlan", "emergencyPlan")
                .addStringField("createdBy", "createdBy.username")
                .addLongField("createdById", "createdBy.id")
                .addDateField("creationTime", "creationTime")
                .addDateField("modificationTime", "modificationTime")
                .addDateField("activationTime", "activationTime")
                .addDateField("cancellationTime", "cancellationTime")
                .addDateField("slaStartDate", "slaStartDate")
                .addDateField("slaEndDate", "slaEndDate")
                .addLongField("autoRPRuleId", "autoRPRule.id")
                .addLongField("computerGroupId", "remediationCycle.steps.group.id")
                .addLongField("workflowId", "remediationCycle.steps.workFlow.id");
    }
}
