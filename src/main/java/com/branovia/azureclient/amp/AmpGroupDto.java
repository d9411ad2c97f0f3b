/*
 * Holds one group as read from JSON, with unknown fields ignored and its details kept in a nested
 * properties object.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpGroupDto {

	public String id;
	public String name;
	public String etag;
	public AmpGroupPropertiesDto properties;
	
}
