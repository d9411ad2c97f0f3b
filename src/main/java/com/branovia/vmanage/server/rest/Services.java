/*
 * Entity holding five string values (servers, vagents, credentials, health scripts, discovery
 * resource) exposed through getters only; the fields are package-private, so only code in this
 * package or subclasses assigns them.
 */
package com.branovia.vmanage.server.rest;

public class Services extends Entity {
	String servers;
	String vagents;
	String credentials;
	String healthScripts;
	String discoveryResource;

	public String getDiscoveryResource() {
		return discoveryResource;
	}

	public String getServers() {
		return servers;
	}

	public String getVagents() {
		return vagents;
	}

	public String getCredentials() {
		return credentials;
	}

	public String getHealthScripts() {
		return healthScripts;
	}

}
