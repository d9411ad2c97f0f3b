/*
 * Holds a workspace's source, customer id, portal URL and provisioning state from JSON, ignoring
 * unknown fields.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpInsightsWorkspacePropertiesDto {

	public String source;
	public String customerId;
	public String portalUrl;
	public String provisioningState;
	
}
