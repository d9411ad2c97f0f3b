/*
 * Command failure for an operating system type that is not recognized. The given params are passed
 * to the ostype_null message, whose default text holds one %s.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class CommandTargetOsTypeUnknownException extends CommandFailedException {
	private static final long serialVersionUID = 8873313061765374108L;

	public CommandTargetOsTypeUnknownException (String ... params) {
        super(new LocalizedMessageData("ostype_null", "unknown operating system type %s", params));
    }
}
