/*
 * Deployment failure for a timeout during the installer run. It uses a fixed message and keeps the
 * given exception as its cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorDeployResponseTimeoutOnRun extends ConnectorDeployException {
	private static final long serialVersionUID = -9050129345620100947L;

	public ConnectorDeployResponseTimeoutOnRun(Throwable e) {
		super(new LocalizedMessageData("vlink_install_psexec_error", "Timeout received during vlink installation"), e);
	}
}
