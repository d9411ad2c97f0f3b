/*
 * Checked exception carrying an optional message; it adds no fields or behavior, and
 * IsSerializable lets GWT RPC deliver it to the client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CantRemoveLinkedVcenterException  extends Exception implements IsSerializable,
    Serializable {

    private static final long serialVersionUID = 5377391357230688962L;
    
    public CantRemoveLinkedVcenterException() {
        super();
    }
    
    public CantRemoveLinkedVcenterException(String message) {
        super(message);
    }

}
