/*
 * Reads agents: all of them, or the latest Branovia one.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Agent;

import java.util.Collection;

public interface AgentService {

    Collection<Agent> read();

    Agent readLatestBranovia();
}
