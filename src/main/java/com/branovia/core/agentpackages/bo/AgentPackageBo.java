/*
 * Mutable holder for a package's name, comment, owning agent and property list, whose setters
 * return the same object so a value can be built in one chained expression.
 */
package com.branovia.core.agentpackages.bo;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackageProperty;

import java.util.Collections;
import java.util.List;

public class AgentPackageBo
{
	private String name;
	private String comment;
	private Agent agent;
	/**
	 * Starts as an empty list so the getter works before the setter is ever called.
	 */
	private List<AgentPackageProperty> agentPackageProperties = Collections.emptyList();

	public String getName()
	{
		return name;
	}

	public AgentPackageBo setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public AgentPackageBo setComment(String comment)
	{
		this.comment = comment;
		return this;
	}

	public Agent getAgent()
	{
		return agent;
	}

	public AgentPackageBo setAgent(Agent agent)
	{
		this.agent = agent;
		return this;
	}

	public List<AgentPackageProperty> getAgentPackageProperties()
	{
		// Hands out a read-only view, so callers can't change the stored list through it, but
		// changes made to the list originally passed to the setter still show through.
		return Collections.unmodifiableList(agentPackageProperties);
	}

	public AgentPackageBo setAgentPackageProperties(List<AgentPackageProperty> agentPackageProperties)
	{
		// Keeps the caller's list reference as is, without copying it.
		this.agentPackageProperties = agentPackageProperties;
		return this;
	}
}
