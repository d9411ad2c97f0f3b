/*
 * Registers the searchable fields of RemediationPlanExecutionContext with the query engine. define
 * maps each public field name used in queries to an entity property path and gives it a type:
 * long, string, date, integer, boolean or enum.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class RemediationPlanExecutionContextSearchDefinition implements EntitySearchDefinition<RemediationPlanExecutionContext> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Dotted paths walk associations. For example, serverName goes from agentTaskItem through
        // vm to name, and computerGroups and the sequence plan chain are walked the same way. Enum
        // fields carry their enum class, such as OsName for computerOs, so the builder knows the
        // value type. Renaming a public name changes what queries must send, while changing a path
        // changes only what is matched.
        builder.addLongField("id","id")
                .addStringField("taskName", "automationTaskActivity.task.name")
                .addStringField("serverName","agentTaskItem.vm.name")
                .addStringField("ip","agentTaskItem.vm.ip")
                .addLongField("serverId","agentTaskItem.vm.id")
                .addEnumField("taskType", "taskType", PgTaskType.class)
                .addLongField("serverGroupId", "computerGroups.id")
                .addStringField("serverGroupName", "computerGroups.name")
                .addLongField("planId","remediationPlan.id")
                .addLongField("remediationPlanCreatedById","remediationPlan.createdBy.id")
                .addLongField("sequencePlanId","remediationPlan.sequenceRemediationPlans.sequencePlan.id")
                .addLongField("taskSchedulerId","taskScheduler.id")
                .addDateField("startTime", "agentTaskItem.startDate")
                .addDateField("createTime", "agentTaskItem.createDate")
                .addDateField("endTime", "agentTaskItem.endDate")
                .addIntegerField("exitCode", "automationTaskActivity.exitCode")
                .addEnumField("computerOs", "agentTaskItem.vm.osName", OsName.class)
                .addEnumField("taskItemStatus", "agentTaskItem.status", AgentTaskItemStatus.class)
                .addStringField("startedBy", "agentTaskItem.task.activity.createUser.fullName")
                .addEnumField("activityExitStatus", "automationTaskActivity.exitStatus", AutomationActivityExitStatus.class)
                .addBooleanField("unmanagedTask", "automationTaskActivity.unmanagedTask")
        ;
    }

}
