package com.branovia.azureclient.amp;

/**
 * For deserializing workspace keys retrieved from
 * <URL>/Microsoft.OperationalInsights/workspaces/{workspaceName}/sharedKeys
 */
public class OpInsightsWorkspaceSharedKeysDto {

	/**
	 * Without ignoreUnknown, extra response keys are handled per mapper configuration.
	 */
	public String primarySharedKey;
	public String secondarySharedKey;
	
}
