/*
 * Operations on built-in packages: reading the built-in one, creating it only if it never existed,
 * reading by id or all at once, and setting one property on every package.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;

import java.util.List;

public interface BranoviaAgentPackageService
{
	AgentPackage readBuiltInNotSecured();

	AgentPackage createBuiltInIfNeverExisted();

	AgentPackage readById(long id);

	AgentPackage readByIdNotSecured(long packageId);

	List<AgentPackage> readAll();

	void updatePropertyOnAllBranoviaPackages(String key, String value);
}
