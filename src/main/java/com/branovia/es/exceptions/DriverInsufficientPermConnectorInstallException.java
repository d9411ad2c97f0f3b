/*
 * Reported as a bad-credentials failure, although its fixed message is about missing permissions
 * on a temporary folder during connector installation. Because it passes a prebuilt
 * LocalizedMessageData, the parent's bad_credentials_for_vm template is skipped.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DriverInsufficientPermConnectorInstallException extends DriverBadCredentialsException {
	private static final long serialVersionUID = -6207847486834051603L;

	public DriverInsufficientPermConnectorInstallException() {
		super(new LocalizedMessageData ("vlink_install_failed_insufficient_permissions", 
				"The JetPatch Connector could not be Installed due to Insufficient permissions for /tmp folder, Please add the relevant permissions and try to refresh the status. Alternatively, change the config to use a different /tmp folder. In any other case Please contact the JetPatch support team at support@vendor.example"));
	}

}
