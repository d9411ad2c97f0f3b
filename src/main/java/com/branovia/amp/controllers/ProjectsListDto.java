/*
 * Converted project list plus a status showing whether loading has finished.
 */
package com.branovia.amp.controllers;

import java.util.List;

class ProjectsListDto {
	static enum ProjectsListDtoStatus {NOT_LOADED, LOADING, READY}
	public ProjectsListDtoStatus listStatus;
	public List<ProjectDto> value;
}
