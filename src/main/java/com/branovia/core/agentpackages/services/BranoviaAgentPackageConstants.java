/*
 * Holds the settings key that records whether the built-in package was created, along with that
 * package's display name.
 */
package com.branovia.core.agentpackages.services;

public final class BranoviaAgentPackageConstants
{
	public static final String BRANOVIA_BUILT_IN_KEY = "branovia.built.in.package.was.created";
	public static final String BRANOVIA_AGENT_PACKAGE_NAME = "Built in";

	private BranoviaAgentPackageConstants()
	{
	}
}
