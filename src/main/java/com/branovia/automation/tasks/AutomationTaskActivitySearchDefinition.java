/*
 * Declares which automation task activity fields the query engine can search. Each public search
 * name maps to an entity property path and a value type. Spring registers the class as a
 * component, and define fills the builder it is given.
 */
package com.branovia.automation.tasks;

import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class AutomationTaskActivitySearchDefinition implements EntitySearchDefinition<AutomationTaskActivity> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Each add call returns the builder so the chain continues. Dotted paths walk associations
        // from the activity, so serverName matches the name of the linked task item's vm.
        builder.addLongField("id", "id")
                .addStringField("taskName", "task.name")
                .addLongField("taskId", "task.id")
                .addStringField("serverName", "agentTaskItem.vm.name")
                .addLongField("serverId", "agentTaskItem.vm.id")
                .addEnumField("taskItemStatus", "agentTaskItem.status", AgentTaskItemStatus.class)
                .addStringField("remediationPlanId", "remediationPlan.id")
                .addStringField("startedBy", "agentTaskItem.task.activity.createUser.fullName")
                .addDateField("startTime", "agentTaskItem.startDate")
                .addDateField("endTime", "agentTaskItem.endDate")
                .addIntegerField("exitCode", "exitCode")
                .addEnumField("exitStatus", "exitStatus", AutomationActivityExitStatus.class)
                .addBooleanField("unmanagedTask", "unmanagedTask");
    }
}
