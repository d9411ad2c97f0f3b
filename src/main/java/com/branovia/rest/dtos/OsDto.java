/*
 * Holds an operating system's name and display name, with setters that return the instance so
 * calls can be chained.
 */
package com.branovia.rest.dtos;

public class OsDto {
	String name ;
	String displayName;
	
	public String getName() {
		return name;
	}
	public OsDto setName(String name) {
		this.name = name;
		return this;
	}
	public String getDisplayName() {
		return displayName;
	}
	public OsDto setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
	
}
