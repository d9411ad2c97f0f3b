/*
 * Maps a workspace resource from JSON, ignoring unknown fields, with its details kept in a nested
 * properties object.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpInsightsWorkspaceDto {

	public String id;
	public String name;
	public String type;
	public String location;
	/**
	 * Free-form string tags, left null when the JSON has no tags key.
	 */
	public Map<String, String> tags;
	public OpInsightsWorkspacePropertiesDto properties;
	
}
