/*
 * Deployment failure raised when reading the connector status file threw. Only the cause's
 * localized message survives, as the parameter, so e must be non-null.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DeployVlinkStatusFileReadException extends ConnectorDeployException {
	private static final long serialVersionUID = 7662366965246347231L;

	public DeployVlinkStatusFileReadException(Throwable e) {
		super(new LocalizedMessageData("connector_deploy_vlink_status_file_read_failure", "connector status file read failure %s", new String[] {e.getLocalizedMessage()}));
	}
}
