/*
 * Reports failed remote command execution over SMB2; only the cause's message text is used,
 * filling the %s, and the cause itself is not passed on.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class Smb2RemoteServiceException extends ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = -7852478129677143161L;

	public Smb2RemoteServiceException(Throwable cause) {
		super(new LocalizedMessageData("remote_command_execution_via_smb2_failed", "Remote command execution via SMB2 failed: %s", cause.getMessage()));
	}

}
