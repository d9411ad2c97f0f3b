/*
 * Declares starting, removing, deploying and replacing agents for a Filter, each returning an
 * Activity. Removal also takes an AgentTaskAction, and replacement takes the agents to swap for a
 * package.
 */
package com.branovia.core.activities.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

import java.util.Collection;

public interface ManagementServiceDeploymentService {

	public Activity start(Filter filter, Agent agent);
 
	public Activity remove(AgentTaskAction action, Filter filter, Agent agent);

	public Activity deploy(Filter filter, AgentPackage pkg);

	public Activity replace(Filter filter, Collection<Agent> agentTypesToReplace, AgentPackage pkg);

	
}
