/*
 * Maps a machine's properties from JSON, ignoring unknown fields.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Properties of an AMP machine.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpMachinePropertiesDto {
	
	public String createdTimestamp;
	/**
	 * Group references kept as plain strings.
	 */
	public List<String> groups;
	public String updatedTimestamp;
	public String datacenterContainer;
	public String datacenterManagementServer;
	public String sourceMachineId;
	public String datacenterMachineId;
	public String displayName;
	/**
	 * Primitive ints stay 0 when the JSON omits them, so a zero here can't be told apart from a
	 * missing value.
	 */
	public int megabytesOfMemory;
	public int numberOfCores;
	public String operatingSystem;
	/**
	 * Keys come from the property names of the JSON object that holds the adapters.
	 */
	public Map<String,AmpNetworkAdapterPropertiesDto> networkAdapters;
	
}
