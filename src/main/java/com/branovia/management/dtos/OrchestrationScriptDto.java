/*
 * Holds an orchestration script's id and file name.
 */
package com.branovia.management.dtos;

public class OrchestrationScriptDto {

	Long id;
	String fileName;
	
	public Long getId() {
		return id;
	}

	/**
	 * Returns this instance so setters chain, as in setId(1L).setFileName(name).
	 */
	public OrchestrationScriptDto setId(Long id) {
		this.id = id;
		return this;
	}
	
	public String getFileName() {
		return fileName;
	}

	public OrchestrationScriptDto setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
	
}
