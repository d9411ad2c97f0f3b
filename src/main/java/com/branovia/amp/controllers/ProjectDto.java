/*
 * Migration project as sent to the UI, with its groups and console link.
 */
package com.branovia.amp.controllers;

class ProjectDto {
	public long id;
	public String name;
	public GroupDto[] groups;
	public Boolean selected;
	public String azureConsoleLink;
}
