/*
 * Describes one agent task for query results: each field is bound by DtoQueryField to a dotted JPA
 * path, so user and agentName are read through the task's activity and items relations rather than
 * columns of the task itself.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.queryengine.annotations.DtoQueryField;

import java.util.Date;

public class AgentTaskDto extends Entity {

	@DtoQueryField(jpaFieldName = "id")
	private Long id;
	@DtoQueryField(jpaFieldName = "action")
	private AgentTaskAction action;
	@DtoQueryField(jpaFieldName = "status")
	private AgentTaskStatus agentTaskStatus;	
	@DtoQueryField(jpaFieldName = "createDate")
	private Date createDate;
	@DtoQueryField(jpaFieldName = "endDate")
	private Date endDate;
	@DtoQueryField(jpaFieldName = "activity.createUser.fullName")
	private String user;
	@DtoQueryField(jpaFieldName = "items.agent.name")
	private String agentName;
}
