/*
 * Generates revision strings for new packages, either with or without an explicit package name,
 * and deletes the revision of a given package.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;

public interface AgentPackageRevisionService
{
	String generateRevisionForNewPackage(AgentPackage agentPackage, String packageName);

	String generateRevisionForNewPackage(AgentPackage agentPackage);

	void deleteAgentPackageRevision(AgentPackage agentPackage);
}
