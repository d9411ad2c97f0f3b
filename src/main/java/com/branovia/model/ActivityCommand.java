/*
 * Plain, unmapped command that pairs a query Filter with the agent task action to apply. The three
 * on...Added methods do nothing here, and subclasses can override them as callbacks.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

public class ActivityCommand {

	private AgentTaskAction action;
	private Filter filter;

	public ActivityCommand(Filter filter, AgentTaskAction action) {
		this.filter = filter;
		this.action = action;
	}

	public AgentTaskAction getAction() {
		return action;
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		// Calls name() on the action, so a null action throws NullPointerException here.
		return String.format("{%s, filter: %s}", action.name(), filter);
	}

	public void onTaskAdded(AgentTask task) {
	}

	public void onTaskItemAdded(AgentTaskItem taskItem) {
	}

	public void onActivityAdded(Activity activity) {
	}
}
