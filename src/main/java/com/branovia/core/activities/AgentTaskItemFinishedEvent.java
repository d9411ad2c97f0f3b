package com.branovia.core.activities;

import com.branovia.model.AgentTaskItem;

import org.springframework.context.ApplicationEvent;

//this is an event and not an object record in the DB
public class AgentTaskItemFinishedEvent extends ApplicationEvent {
    private final AgentTaskItem agentTaskItem;

    /**
     * Source must not be null, because the base event class rejects it. The task item is stored as
     * passed.
     */
    public AgentTaskItemFinishedEvent(Object source, AgentTaskItem agentTaskItem) {
        super(source);
        this.agentTaskItem = agentTaskItem;
    }

    public AgentTaskItem getAgentTaskItem() {
        return agentTaskItem;
    }
}
