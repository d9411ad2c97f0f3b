/*
 * Describes a native agent on an endpoint server. Its fields are bound by DtoQueryField to JPA
 * paths, and its setters return this so calls can be chained, as in new
 * EndpointNativeAgentDto().setId(1L).setName(n).
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.queryengine.annotations.DtoQueryField;

public class EndpointNativeAgentDto extends Entity {
	
	@DtoQueryField(jpaFieldName = "id")
	private Long id;
	/**
	 * serverId is taken from the id of the endpoint server relation.
	 */
	@DtoQueryField(jpaFieldName = "endpointServer.id")
	private Long serverId;
	@DtoQueryField(jpaFieldName = "agent.name")
	private String name;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String version;
	/**
	 * managementToolName and managementToolVersion carry the same paths as name and version,
	 * agent.name and agent.version, but have no accessors here.
	 */
	@DtoQueryField(jpaFieldName = "agent.name")
	private String managementToolName;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String managementToolVersion;
	@DtoQueryField(jpaFieldName = "status")
	private EndpointVagentStatus status;
	
	public Long getId() {
		return id;
	}
	public EndpointNativeAgentDto setId(Long id) {
		this.id = id;
		return this;
	}
	public Long getServerId() {
		return serverId;
	}
	public EndpointNativeAgentDto setServerId(Long serverId) {
		this.serverId = serverId;
		return this;
	}
	public String getName() {
		return name;
	}
	public EndpointNativeAgentDto setName(String name) {
		this.name = name;
		return this;
	}
	public String getVersion() {
		return version;
	}
	public EndpointNativeAgentDto setVersion(String version) {
		this.version = version;
		return this;
	}
	public EndpointVagentStatus getStatus() {
		return status;
	}
	public EndpointNativeAgentDto setStatus(EndpointVagentStatus status) {
		this.status = status;
		return this;
	}
}
