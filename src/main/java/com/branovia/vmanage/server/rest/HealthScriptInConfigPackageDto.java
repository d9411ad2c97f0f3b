/*
 * Ties a health script to a config package and stores an int interval.
 */
package com.branovia.vmanage.server.rest;

public class HealthScriptInConfigPackageDto extends Entity {

	public static final String REL_CONFIG_PACKAGE = "configPackage";
	public static final String REL_SCRIPT = "script";
	private int interval;
	
	/**
	 * Passes url to the inherited addLink under REL_SCRIPT; the no-argument constructor below adds
	 * no link.
	 */
	public HealthScriptInConfigPackageDto(String url) {
		addLink(REL_SCRIPT, url);
	}
	
	@Deprecated
	public HealthScriptInConfigPackageDto() {
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}		
}
