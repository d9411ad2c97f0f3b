/*
 * Single-object change event for an EndpointServer that also carries an AutomationTaskType.
 */
package com.branovia.event;

import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.model.EndpointServer;

public class EndpointRebootEvent extends SingleObjectChangeEvent<EndpointServer> {

    AutomationTaskType taskType;

    public EndpointRebootEvent(Object source) {
        super(source);
    }

    public AutomationTaskType getTaskType() {
        return taskType;
    }

    /**
     * Call this before the inherited setters in a chain, because they return the base type and
     * hide this method.
     */
    public EndpointRebootEvent setTaskType(AutomationTaskType t) {
        this.taskType = t;
        return this;
    }
}
