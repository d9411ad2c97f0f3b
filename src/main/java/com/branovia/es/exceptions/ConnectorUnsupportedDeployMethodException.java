/*
 * Deployment failure for an install method it does not recognize. The method name is passed as the
 * single message parameter.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorUnsupportedDeployMethodException extends ConnectorDeployException {
	private static final long serialVersionUID = -6478182498462063907L;

	public ConnectorUnsupportedDeployMethodException (String method) {
        super(new LocalizedMessageData("vlink_install_failed_unknown_install_method", "Unknown install method", new String[] { method }));
    }
}
