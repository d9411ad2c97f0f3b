package com.branovia.es.exceptions;

import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.utils.LocalizedMessageData;

/**
 * This exception is thrown when no package fits the operating system a service is to be installed on.
 */
public class PackageNotFoundException extends CommandFailedException
{
	private static final long serialVersionUID = -3962214268866289329L;

	public PackageNotFoundException(String osName, String agentName)
	{
		// The placeholders fill in order: the first %s gets agentName and the second gets osName,
		// which is the reverse of the parameter order.
		super(new LocalizedMessageData("cannot_install_service_no_os_match",
				"Failed to install \"%s\" service, there is no VAI that fits the operating system \"%s\"",
				agentName, osName));

		setFailureReason(AgentTaskItemFailureReason.UNSUPPORTED_OS);
	}
}
