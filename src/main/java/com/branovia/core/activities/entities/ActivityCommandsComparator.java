package com.branovia.core.activities.entities;

import com.branovia.model.ActivityCommand;

import java.util.Comparator;

/**
 * {@link Comparator} for comparison between {@link ActivityCommand} objects based on the
 * underlying {@link AgentTaskAction} actions.
 *
 */
public class ActivityCommandsComparator extends AbstractAgentTaskActionComparator implements Comparator<ActivityCommand> {
    /**
     * Orders commands by where their actions stand in the inherited ordered list.
     */
    @Override
    public int compare(ActivityCommand o1, ActivityCommand o2) {
        return compare(o1.getAction(), o2.getAction());
    }
}
