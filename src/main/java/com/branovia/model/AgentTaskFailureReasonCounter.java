/*
 * Plain, unmapped holder that pairs a task-item failure reason with a count.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskItemFailureReason;

public class AgentTaskFailureReasonCounter {
	AgentTaskItemFailureReason failureReason;
	Long counter;
	
	public AgentTaskFailureReasonCounter(AgentTaskItemFailureReason status, Long counter) {
		this.failureReason = status;
		this.counter = counter;
	}

	public AgentTaskItemFailureReason getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(AgentTaskItemFailureReason failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * Unboxes the Long counter, so a null counter throws NullPointerException here.
	 */
	public long getCounter() {
		return counter;
	}

	public void setCounter(Long counter) {
		this.counter = counter;
	}
}
