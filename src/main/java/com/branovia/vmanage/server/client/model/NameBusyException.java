package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Checked exception with an optional message, made GWT RPC transferable by implementing
 * IsSerializable.
 */
public class NameBusyException extends Exception implements Serializable, IsSerializable {

    private static final long serialVersionUID = 4862555538890771795L;

    public NameBusyException() {
        super();
    }

    public NameBusyException(String message) {
        super(message);
    }

}
