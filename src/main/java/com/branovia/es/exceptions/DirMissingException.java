/*
 * Command failure for a missing status directory, with a fixed message and the given exception
 * attached as its cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DirMissingException extends CommandFailedException {
	private static final long serialVersionUID = -7092023932981575637L;

	public DirMissingException(Exception e) {
		super(new LocalizedMessageData("vlink_status_dir_is_missing", "status directory is missing"), e);
	}
}
