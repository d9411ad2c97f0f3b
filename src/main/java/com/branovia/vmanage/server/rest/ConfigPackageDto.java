/*
 * Carries a config package's name, agent name and agent version, plus one ConfigPackageRevisionDto
 * in config; the REL_ constants name link relations for its revisions and its current revision.
 */
package com.branovia.vmanage.server.rest;

public class ConfigPackageDto extends Entity {

	public static final String REL_REVISIONS = "revisions";
	public static final String REL_CURRENT_REVISION = "current-revision";
	
	private String name;
	private String vagentName;
	private String vagentVersion;
	
	/**
	 * The revision type has its own name and agent fields, which are set independently of the ones
	 * held here.
	 */
	private ConfigPackageRevisionDto config;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public ConfigPackageRevisionDto getConfig() {
		return config;
	}

	public void setConfig(ConfigPackageRevisionDto config) {
		this.config = config;
	}
	
}
