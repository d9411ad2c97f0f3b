/*
 * Application event published by updateAzureProxy when a workflow's Azure proxy settings change,
 * carrying only that workflow's id.
 */
package com.branovia.amp;

import org.springframework.context.ApplicationEvent;

public class AzureProxySetupChanged extends ApplicationEvent {

	private static final long serialVersionUID = 3528850333184681761L;
	
	private final long workflowId;

	public AzureProxySetupChanged(long workflowId, Object source) {
		super(source);
		this.workflowId = workflowId;
	}
	
	public long getWorkflowId() {
		return workflowId;
	}
}
