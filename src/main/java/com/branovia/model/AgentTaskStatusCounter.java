package com.branovia.model;

import com.branovia.model.shared.AgentTaskItemStatus;

/**
 * Pairs a task item status with a count of items.
 */
public class AgentTaskStatusCounter {

	
	AgentTaskItemStatus agentTaskItemStatus;
	
	Long counter;
	
	public AgentTaskStatusCounter(AgentTaskItemStatus status,Long counter) {
		this.agentTaskItemStatus = status;
		this.counter = counter;
	}

	
	
	/**
	 * @return the agentTaskItemStatus
	 */
	public AgentTaskItemStatus getAgentTaskItemStatus() {
		return agentTaskItemStatus;
	}

	/**
	 * @param agentTaskItemStatus the agentTaskItemStatus to set
	 */
	public void setAgentTaskItemStatus(AgentTaskItemStatus agentTaskItemStatus) {
		this.agentTaskItemStatus = agentTaskItemStatus;
	}

	/**
	 * @return the counter
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * @param counter the counter to set
	 */
	public void setCounter(Long counter) {
		this.counter = counter;
	}

	
	
}
