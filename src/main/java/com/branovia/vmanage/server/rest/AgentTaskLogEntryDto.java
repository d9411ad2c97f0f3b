/*
 * Adds agent-task fields to those of LogEntryDto, each bound by DtoQueryField to a JPA path on the
 * log entry.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.annotations.DtoQueryField;

public class AgentTaskLogEntryDto extends LogEntryDto {

	// Extending the LogEntryDto

	@DtoQueryField(jpaFieldName = "refId")
	private String refId;
	@DtoQueryField(jpaFieldName = "action")
	private AgentTaskAction action;
	@DtoQueryField(jpaFieldName = "targets")
	private String targets;
	@DtoQueryField(jpaFieldName = "ticketId")
	private String ticketId;
	/**
	 * Agent name and version come through the agent relation.
	 */
	@DtoQueryField(jpaFieldName = "agent.name")
	private String agentName;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String agentVersion;
	
	
}
