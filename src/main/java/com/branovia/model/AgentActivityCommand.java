/*
 * ActivityCommand that also carries a set of Agents and a map from Agent to a Long. Both are
 * stored as given, with no copy. Its constructor takes the action before the filter, the reverse
 * of the parent's order. toString adds the agents but not the map.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

import java.util.Map;
import java.util.Set;

public class AgentActivityCommand extends ActivityCommand {

	private Set<Agent> agents;
	private Map<Agent, Long> agentPackages;

	public AgentActivityCommand(AgentTaskAction action, Filter filter, Set<Agent> agents,
			Map<Agent, Long> agentPackages) {
		super(filter, action);
		this.agents = agents;
		this.agentPackages = agentPackages;
	}

	public Set<Agent> getAgents() {
		return agents;
	}

	public Map<Agent, Long> getAgentPackages() {
		return agentPackages;
	}

	@Override
	public String toString() {
		return String.format("{%s, filter: %s, agents: %s}", this.getAction().name(), this.getFilter(), agents);
	}

}
