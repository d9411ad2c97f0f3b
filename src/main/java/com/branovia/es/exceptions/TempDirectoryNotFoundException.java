package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

/**
 * A {@link ProtocolAccessSetupLogicalException} that gets thrown when
 * the program fails to find out what is the temp directory of the machine.
 */
public class TempDirectoryNotFoundException extends
		ProtocolAccessSetupLogicalException {
	private static final long serialVersionUID = 1L;

	/**
	 * No arguments and no placeholders, so the message names no machine or path.
	 */
	public TempDirectoryNotFoundException() {
		super(
				new LocalizedMessageData(
						"vsphere_login_guest_permission_error_message",
						"Cannot Found the machine temporary directory."));
	}
}
