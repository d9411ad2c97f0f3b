/*
 * Wraps plain, untranslated text as the single parameter of the
 * connector_deploy_run_deployer_failed message, whose template is Connector deployment failed: %s.
 * No cause is attached.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DeployConnectorCopyAndRunInstallerUntranslatedException extends ConnectorDeployException {
	private static final long serialVersionUID = 6427270501592047759L;

	public DeployConnectorCopyAndRunInstallerUntranslatedException (String msg) {
		super(new LocalizedMessageData("connector_deploy_run_deployer_failed",
										"Connector deployment failed: %s",
										new String[] { msg}));
	}
}
