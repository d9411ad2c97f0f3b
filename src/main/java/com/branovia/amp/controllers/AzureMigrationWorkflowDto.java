/*
 * Workflow DTO holding its id and selected project; unknown JSON properties are ignored when
 * reading.
 */
package com.branovia.amp.controllers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
class AzureMigrationWorkflowDto {
	public static final String DUMMY_PASSWORD = "_        _";

	public long id;

	public ProjectDto selectedProject;

}
