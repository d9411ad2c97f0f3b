/*
 * Deployment failure with a fixed message for a timeout after the installer has run. It carries no
 * cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorDeployWaitTimeout extends ConnectorDeployException {
	private static final long serialVersionUID = 1457001859116832013L;

	public ConnectorDeployWaitTimeout () {
		super(new LocalizedMessageData("vlink_install_timeout_post_run", "Timeout received during vlink installation"));
	}
}
