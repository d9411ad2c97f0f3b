/*
 * Carries one revision of a config package: its name, agent name and version, revision string and
 * property list, through plain getters and setters with no DtoQueryField bindings.
 */
package com.branovia.vmanage.server.rest;

import java.util.List;

public class ConfigPackageRevisionDto extends Entity {

	private String name;
	private String vagentName;
	private String vagentVersion;
	private String revision;
	/**
	 * setProperties stores the list reference it is given and getProperties returns that same
	 * reference; null stays null.
	 */
	private List<ConfigPackageProperty> properties;
	
	/**
	 * Link relation names this revision uses for its health scripts and its parent package.
	 */
	public static final String REL_HEALTH_SCRIPTS = "healthScripts";
	public static final String REL_PACKAGE = "package";	
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getVagentName() {
		return vagentName;
	}

	public void setVagentName(String vagentName) {
		this.vagentName = vagentName;
	}

	public String getVagentVersion() {
		return vagentVersion;
	}

	public void setVagentVersion(String vagentVersion) {
		this.vagentVersion = vagentVersion;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public List<ConfigPackageProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ConfigPackageProperty> properties) {
		this.properties = properties;
	}
}
