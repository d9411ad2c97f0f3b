/*
 * Declares operations on a tool's email alert settings: a read and a checked read by tool id, a
 * create, and an update by tool id.
 */
package com.branovia.management.agentalerts.services;

import com.branovia.management.agentalerts.entities.AgentEmailAlert;

public interface AgentEmailAlertService {

	public AgentEmailAlert readByToolId(long toolId);

	public AgentEmailAlert readByToolIdAndVerifyExistence(long toolId);

	public AgentEmailAlert create(AgentEmailAlert entity);

	public AgentEmailAlert updateByToolId(long toolId, AgentEmailAlert entity);
}
