package com.branovia.amp;

import org.springframework.context.ApplicationEvent;

/**
 * Carries only the id of the workflow whose projects are ready to be polled.
 */
public class ReadyToPollProjectsEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = -8648202888216384810L;
	private final long workflowId;

	public ReadyToPollProjectsEvent(Object source, long workflowId) {
		super(source);
		this.workflowId = workflowId;
	}
	
	public long getWorkflowId() {
		return workflowId;
	}

}
