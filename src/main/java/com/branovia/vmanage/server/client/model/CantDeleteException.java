/*
 * Checked exception that, by implementing GWT's IsSerializable, can cross GWT RPC to the client,
 * with or without a message.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CantDeleteException extends Exception implements IsSerializable,
    Serializable {

    private static final long serialVersionUID = 5377391357230688962L;

    public CantDeleteException() {
        super();
    }

    public CantDeleteException(String msg) {
        super(msg);
    }

}
