/*
 * Holds the projects found under the key value in a JSON list response, ignoring unknown fields.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpProjectListDto {

	public List<AmpProjectDto> value;
	
}
