package com.branovia.core.activities.entities;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskItemStatus;

/**
 * Pairs an item status and an agent with a count; values are fixed by the constructor, since there
 * are no setters.
 */
public class ItemStatusAndAgentAndCount {
    private AgentTaskItemStatus agentTaskItemStatus;
    private Agent agent;
    private Long count;

    /**
     * Arguments are stored in the order given: status, agent, count.
     */
    public ItemStatusAndAgentAndCount(AgentTaskItemStatus agentTaskItemStatus, Agent agent, Long count) {
        this.agentTaskItemStatus = agentTaskItemStatus;
        this.agent = agent;
        this.count = count;
    }

    public AgentTaskItemStatus getAgentTaskItemStatus() {
        return agentTaskItemStatus;
    }

    public Agent getAgent() {
        return agent;
    }

    /**
     * Boxed Long, so it may be null; unboxing it to long would then throw a NullPointerException.
     */
    public Long getCount() {
        return count;
    }
}
