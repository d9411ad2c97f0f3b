package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * "Properties" element of an AMP group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpGroupPropertiesDto {

	/**
	 * ARM ids of the machines in the group.
	 */
	public String[] machines;

}
