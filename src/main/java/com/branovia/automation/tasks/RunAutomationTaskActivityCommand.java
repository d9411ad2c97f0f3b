/*
 * Adapts an ActivityCommand so that each agent task item added to it is passed to a consumer the
 * caller supplies, letting the caller react to new items without subclassing.
 */
package com.branovia.automation.tasks;

import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

import java.util.function.Consumer;

public class RunAutomationTaskActivityCommand extends ActivityCommand {
    private Consumer<AgentTaskItem> automationTaskActivityConsumer;

    public RunAutomationTaskActivityCommand(Filter filter, AgentTaskAction action, Consumer<AgentTaskItem> automationTaskActivityConsumer) {
        super(filter, action);
        this.automationTaskActivityConsumer = automationTaskActivityConsumer;
    }

    @Override
    public void onTaskItemAdded(AgentTaskItem taskItem) {
        // If the constructor was given a null consumer, this call throws a NullPointerException on
        // the first added item.
        automationTaskActivityConsumer.accept(taskItem);
    }
}
