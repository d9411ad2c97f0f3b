/*
 * Describes an agent placed on an endpoint server, together with its config package. Fields with
 * DtoQueryField read JPA paths; serverUrl, action, state and packageUniqueName have none and are
 * set only through their setters. Setters return void, except setPackageId, which returns this.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.queryengine.annotations.DtoQueryField;

public class EndpointVAgentDto extends Entity {
	@DtoQueryField(jpaFieldName = "id")
	private Long id;
	@DtoQueryField(jpaFieldName = "endpointServer.id")
	private Long serverId;
	/**
	 * managementToolName and managementToolVersion share agent.name and agent.version with name
	 * and version, and only name and version have accessors.
	 */
	@DtoQueryField(jpaFieldName = "agent.name")
	private String managementToolName;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String managementToolVersion;
	@DtoQueryField(jpaFieldName = "agent.name")
	private String name;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String version;
	/**
	 * packageId is a String for the agentPackage.id path. With the two fields after it, it reads
	 * through the agentPackage relation, whose name and revision become configpackage and
	 * configpackageversion.
	 */
	@DtoQueryField(jpaFieldName = "agentPackage.id")
	private String packageId;
	@DtoQueryField(jpaFieldName = "agentPackage.name")
	private String configpackage;
	@DtoQueryField(jpaFieldName = "agentPackage.revision")
	private String configpackageversion;
	private String serverUrl;
	/**
	 * packageName reads agentPackageFullName, a path with no relation step, unlike the
	 * agentPackage fields above.
	 */
	@DtoQueryField(jpaFieldName = "agentPackageFullName")
	private String packageName;
	@DtoQueryField(jpaFieldName = "status")
	private EndpointVagentStatus status;
	private AgentTaskAction action;
	/**
	 * state uses AgentInstallationStatus, which is distinct from the EndpointVagentStatus of the
	 * status field.
	 */
	private AgentInstallationStatus state;
	private String packageUniqueName;

	public String getName() {
		return name;
	}
	public String getVersion() {
		return version;
	}
	public String getConfigpackage() {
		return configpackage;
	}
	public AgentInstallationStatus getState(){
		return state;
	}
	public String getConfigpackageversion() { return configpackageversion; }
	public String getServerUrl(){
		return serverUrl;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setConfigpackage(String configpackage) {
		this.configpackage = configpackage;
	}
	public void setConfigpackageversion(String configpackageversion) { this.configpackageversion = configpackageversion; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
	public void setState(AgentInstallationStatus state) {
		this.state = state;
	}
	public void setPackageUniqueName(String agentPackageUniqueName) {
		this.packageUniqueName = agentPackageUniqueName;
	}
	public String getPackageUniqueName(){
		return packageUniqueName;
	}
	public AgentTaskAction getAction() {
		return action;
	}
	public void setAction(AgentTaskAction action) {
		this.action = action;
	}

	public String getPackageId() {
		return packageId;
	}
	public EndpointVAgentDto setPackageId(String packageId) {
		this.packageId = packageId;
		return this;
	}
}
