/*
 * Orders agent task actions by their position in one fixed list, so subclasses can sort any object
 * that carries an action. Subclasses implement Comparator for their own type and delegate to the
 * shared compare with the two extracted actions.
 */
package com.branovia.core.activities.entities;

import com.branovia.model.shared.AgentTaskAction;

import java.util.Arrays;
import java.util.List;

/**
 * This is an abstract class, its purpose is to factor off comparison.
 *
 */
public abstract class AbstractAgentTaskActionComparator {
    /**
     * The position in this list is the sort rank: NONE ranks first and SET_GROUPS ranks last.
     */
    protected List<AgentTaskAction> ordered = Arrays.asList(
            AgentTaskAction.NONE,
            AgentTaskAction.DEREGISTER,
            AgentTaskAction.STOP,
            AgentTaskAction.REMOVE,
            AgentTaskAction.MARK_FOR_REMOVAL,
            AgentTaskAction.REMOVE_VLINK,
            AgentTaskAction.REMOVE_SERVER,
            AgentTaskAction.UPDATE_STATE,
            AgentTaskAction.INSTALL_VLINK,
            AgentTaskAction.UPGRADE_VLINK,
            AgentTaskAction.UPGRADE_LOADER,
            AgentTaskAction.RECONFIGURE_VLINK,
            AgentTaskAction.TAKEOVER,
            AgentTaskAction.UPDATE_VAGENT_CONFIG_ID,
            AgentTaskAction.START,
            AgentTaskAction.RESTART,
            AgentTaskAction.PRE_PATCHING_NOTIFICATION,
            AgentTaskAction.RUN_AUTOMATION_TASK,
            AgentTaskAction.RUN_SCRIPT,
            AgentTaskAction.NOTIFY_REBOOT,
            AgentTaskAction.INVOKE_RUNNABLE,
            AgentTaskAction.REGISTER,
            AgentTaskAction.SET_GROUPS
    );

    /**
     * Equal actions give 0. Otherwise the action with the lower index in ordered gives -1. For
     * example, STOP (index 2) against START (index 14) gives -1, and the reverse gives 1. An
     * action missing from the list has index -1, so it sorts before every listed action.
     */
    protected int compare(AgentTaskAction o1, AgentTaskAction o2) {
        final int ans;
        if(o1.equals(o2))
            ans = 0;
        else
            ans = ordered.indexOf(o1) < ordered.indexOf(o2) ? -1 : 1;
        return ans;
    }
}
