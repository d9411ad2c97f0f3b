/*
 * Checked exception with an optional message and no extra state; implementing IsSerializable lets
 * GWT RPC pass it back to the client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CantRemoveVcenterWithActiveTasksException extends Exception implements IsSerializable,
        Serializable {

    private static final long serialVersionUID = 5377391357230688962L;

    public CantRemoveVcenterWithActiveTasksException() {
        super();
    }

    public CantRemoveVcenterWithActiveTasksException(String message) {
        super(message);
    }
}
