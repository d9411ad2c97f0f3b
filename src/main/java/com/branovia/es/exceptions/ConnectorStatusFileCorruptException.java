/*
 * Command failure for a corrupted status file. Only the cause's localized message is kept, as the
 * message parameter, and the cause itself is not attached, so e must be non-null.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorStatusFileCorruptException extends CommandFailedException {
	private static final long serialVersionUID = 6811835683331011471L;

	public ConnectorStatusFileCorruptException(Throwable e) {
		super(new LocalizedMessageData("vlink_status_file_corrupted", "status file corrupted %s", new String[] {e.getLocalizedMessage()}));
	}
}
