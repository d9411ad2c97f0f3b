/*
 * Bad-credentials failure for a guest machine whose assigned account was rejected. It sends a
 * fixed LocalizedMessageData through the parent's message constructor, so the
 * bad_credentials_for_vm template is not applied.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DriverBadCredentialsVSphereGuestMachineException extends DriverBadCredentialsException {
	private static final long serialVersionUID = -6207847486834051602L;

	public DriverBadCredentialsVSphereGuestMachineException() {
		super(new LocalizedMessageData ("vSphere_login_guest_permission_error_message", "Authentication failed: The target machine has rejected the user account assigned for it. Please assign a valid account with administrative permissions. To see which account is being used to access this machine, you can add the Assigned Account column to the target machine table."));
	}

}
