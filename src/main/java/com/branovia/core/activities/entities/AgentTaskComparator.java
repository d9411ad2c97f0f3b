package com.branovia.core.activities.entities;

import com.branovia.model.AgentTask;

import java.util.Comparator;

/**
 * {@link Comparator} for comparison between {@link AgentTask} objects based on the
 * underlying {@link AgentTaskAction} actions.
 *
 */
public final class AgentTaskComparator extends AbstractAgentTaskActionComparator implements Comparator<AgentTask> {
    /**
     * Orders tasks by where their actions stand in the inherited ordered list.
     */
    @Override
    public int compare(AgentTask o1, AgentTask o2) {
        return compare(o1.getAction(), o2.getAction());
    }
}
