/*
 * Deployment failure for a corrupted deploy state file. It uses either a fixed message or a
 * caller-supplied id and default text.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class DeployStateFileCorruptException extends ConnectorDeployException {
	private static final long serialVersionUID = -267416461073919351L;

	public DeployStateFileCorruptException () {
        super(new LocalizedMessageData("deploy_state_file_corrupted", "deploy state file is corrupted"));
    }

	public DeployStateFileCorruptException (String messageId, String defaultMessage) {
        // A null message id is replaced with an empty string before the message is built.
        super(new LocalizedMessageData(messageId == null ? "" : messageId, defaultMessage));
	}
}
