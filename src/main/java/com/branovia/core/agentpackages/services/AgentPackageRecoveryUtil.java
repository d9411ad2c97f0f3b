/*
 * Recovery operations for one vagent: recover its package, then conditionally mark its recovery as
 * finished.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.EndpointVagent;

public interface AgentPackageRecoveryUtil
{
	void recoverPackage(EndpointVagent vagent);

	void setRecoverFinishedForIfNeeded(EndpointVagent endpointVagent);
}
