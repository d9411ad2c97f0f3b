/*
 * Deployment failure raised when a state file read threw. Only the cause's localized message is
 * kept, as the parameter, so e must not be null.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DeployStateFileReadException extends ConnectorDeployException {
	private static final long serialVersionUID = 8049417551914639479L;

	public DeployStateFileReadException(Throwable e) {
		super(new LocalizedMessageData("connector_deploy_installation_status_file_read_failure", "Deployment status file read failure: %s", new String[] {e.getLocalizedMessage()}));
	}
}
