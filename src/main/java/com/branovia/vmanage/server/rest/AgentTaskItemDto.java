/*
 * Describes one task item, which references a vm, an agent and an agent package; every field is
 * bound by DtoQueryField to a JPA path starting from the item.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.queryengine.annotations.DtoQueryField;

import java.util.Date;

public class AgentTaskItemDto extends Entity {

	@DtoQueryField(jpaFieldName = "status")
	private AgentTaskItemStatus agentTaskItemStatus;
	@DtoQueryField(jpaFieldName = "task.action")
	private AgentTaskAction action;
	/**
	 * serverName reads the vm's dnsName while serverRealName reads its name, so the two can differ
	 * for the same vm.
	 */
	@DtoQueryField(jpaFieldName = "vm.dnsName")
	private String serverName;
	@DtoQueryField(jpaFieldName = "vm.name")
	private String serverRealName;
	@DtoQueryField(jpaFieldName = "vm.ip")
	private String ip;
	@DtoQueryField(jpaFieldName = "agent.name")
	private String agentName;
	@DtoQueryField(jpaFieldName = "agent.version")
	private String agentVersion;
	@DtoQueryField(jpaFieldName = "agentPackage.name")
	private String packageName;
	/**
	 * jobId is the owning task's id, reached through the task relation.
	 */
	@DtoQueryField(jpaFieldName = "task.id")
	private Long jobId;
	@DtoQueryField(jpaFieldName = "task.activity.ticketId")
	private String ticketId;
	@DtoQueryField(jpaFieldName = "startDate")
	private Date startDate;
	@DtoQueryField(jpaFieldName = "endDate")
	private Date endDate;
	@DtoQueryField(jpaFieldName = "task.activity.createUser.fullName")
	private String user;
	
}
