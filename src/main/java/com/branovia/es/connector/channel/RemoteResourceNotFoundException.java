/*
 * Signals that a remote resource could not be found. The first constructor builds a localized
 * message with key "remote_resource_not_found" and the given name filled into its fallback text.
 * The second wraps a message and a cause.
 */
package com.branovia.es.connector.channel;

import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.utils.LocalizedMessageData;

public class RemoteResourceNotFoundException extends CommandFailedException {

    public RemoteResourceNotFoundException(String args) {
        super(new LocalizedMessageData("remote_resource_not_found", "Can't locate remote resource %s", new String[]{args}));
    }

    public RemoteResourceNotFoundException(LocalizedMessageData message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -8253099187065047367L;

}
