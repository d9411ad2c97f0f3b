/*
 * Checked exception marked only with GWT's IsSerializable; Java serialization still applies
 * because Throwable implements Serializable.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class NeedCoreServerUrlException extends Exception implements IsSerializable {
    private static final long serialVersionUID = -6325483767844439168L;

    public NeedCoreServerUrlException() { super(); }

    public NeedCoreServerUrlException(String message) { super(message);  }
}
