package com.branovia.azureclient.amp;

/**
 * Collection of inventory data retrieved from AMP and OMS.
 *
 */
public class AmpRetrievedProjectData {
	
	/**
	 * All fields are public and mutable; nothing here checks that they belong to one project.
	 */
	public AmpProjectDto project;
	public AmpGroupListDto groups;
	public AmpMachineListDto machines;
	
	/** OMS workspace used for VM performance assesment and 
	 *  virtual network assessment aggregation. */
	public OpInsightsWorkspaceDto workspace;
	
	/** Shared keys used to access OMS workspace. */
	public OpInsightsWorkspaceSharedKeysDto workspaceKeys;
	
	/**
	 * Stores the given references as they are, without copying; any argument may be null.
	 */
	public AmpRetrievedProjectData(AmpProjectDto project, 
			AmpGroupListDto groups,
			AmpMachineListDto machines,
			OpInsightsWorkspaceDto workspace,
			OpInsightsWorkspaceSharedKeysDto workspaceKeys)
	{
		this.project = project;
		this.groups = groups;
		this.machines = machines;
		this.workspace = workspace;
		this.workspaceKeys = workspaceKeys;
	}
	
	/**
	 * Default constructor used by object mapper.
	 */
	AmpRetrievedProjectData() { }
}
