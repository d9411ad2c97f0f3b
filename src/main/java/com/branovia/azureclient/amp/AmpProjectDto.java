package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response to Azure Migrate project get command. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpProjectDto {

	public String id;
	public String name;
	public String location;
	public String etag;
	/**
	 * Null when the response has no properties object.
	 */
	public AmpProjectPropertiesDto properties;
	
}
