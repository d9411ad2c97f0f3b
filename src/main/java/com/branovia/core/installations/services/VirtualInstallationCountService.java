/*
 * Declares counting the installations of one agent package, returned as a long.
 */
package com.branovia.core.installations.services;

import com.branovia.model.AgentPackage;

public interface VirtualInstallationCountService {

    long countInstallationsBy(AgentPackage agentPackage);
}
