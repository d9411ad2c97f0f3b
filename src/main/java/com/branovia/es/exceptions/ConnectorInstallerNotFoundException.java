/*
 * Deployment failure raised when the deployment file for the target operating system is absent.
 * The folder is passed as the message parameter, telling the user where to place the file.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorInstallerNotFoundException extends ConnectorDeployException {
	private static final long serialVersionUID = 5052987633074612599L;

	public ConnectorInstallerNotFoundException (String folder, String branoviaVersion) {
        super(new LocalizedMessageData("unsupported_install_method",
										"Branovia deployment file for the target operating system was not found. Please place it on the Branovia server at the directory: %s",
										new String[] { folder } ));
    }
}
