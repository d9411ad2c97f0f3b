package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * "Properties" element of AMP project.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpProjectPropertiesDto {

	/**
	 * Indicates that project is ready and discovery operations may be issued against it.
	 */
	public static final String PROVISIONING_STATE_SUCCEEDED = "Succeeded";
	
	public String createdTimestamp;
	/**
	 * Zero when the key is absent.
	 */
	public int numberOfGroups;
	public int numberOfMachines;
	public String updatedTimestamp;
	/**
	 * Compare with PROVISIONING_STATE_SUCCEEDED using equals; the static constant itself is never
	 * serialized.
	 */
	public String provisioningState;
	public String discoveryStatus;
	public String customerWorkspaceId;
	
}
