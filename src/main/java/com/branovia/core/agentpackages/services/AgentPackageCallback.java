/*
 * Single-method hook that is handed an agent package on deletion.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;

public interface AgentPackageCallback
{
	void onDelete(AgentPackage agentPackage);
}
