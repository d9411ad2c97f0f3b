package com.branovia.amp;

import org.springframework.context.ApplicationEvent;

/**
 * Published when device authentication starts, carrying what the polling task needs: workflow,
 * poll interval and user code.
 */
public class DeviceAuthStartedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1133971139824260745L;
	private final long workflowId;
	/**
	 * Milliseconds, as the launcher and Thread.sleep treat it.
	 */
	private final long pollInterval;
	private final String userCode;
	
	public DeviceAuthStartedEvent(Object source, long workflowId, long pollInterval, String userCode) {
		super(source);
		this.workflowId = workflowId;
		this.pollInterval = pollInterval;
		this.userCode = userCode;
	}
	
	public long getWorkflowId() {
		return workflowId;
	}

	public long getPollInterval() {
		return pollInterval;
	}

	public String getUserCode() {
		return userCode;
	}
	
}
