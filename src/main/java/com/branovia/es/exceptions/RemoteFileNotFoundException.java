/*
 * Reports a missing remote file as a RemoteResourceNotFoundException under the file_not_found id,
 * with the path filling the %s and the original exception kept as the cause.
 */
package com.branovia.es.exceptions;

import com.branovia.es.connector.channel.RemoteResourceNotFoundException;
import com.branovia.utils.LocalizedMessageData;

public class RemoteFileNotFoundException extends RemoteResourceNotFoundException {
	private static final long serialVersionUID = -1665382906125635922L;

	public RemoteFileNotFoundException(Exception e, String path) {
		super(new LocalizedMessageData("file_not_found", "File not found %s", path), e);
	}
}
