/*
 * Stores a package file and a config file from an app folder, each under its own typed key from
 * FileTaskKeys.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.FileTaskKeys;

import java.io.File;

public interface AgentPackageRecoveryService
{
	void storeVaiFile(File vAgentAppFolder, FileTaskKeys.VAgentPackageKey key);

	void storeConfig(File vAgentAppFolder, FileTaskKeys.VAgentConfigKey key);
}
