/*
 * Checked exception with an optional message, marked IsSerializable so GWT RPC can send it to the
 * client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CantReadLogException extends Exception implements IsSerializable,
        Serializable {

    private static final long serialVersionUID = -1990688681316013662L;

    public CantReadLogException(String s) {
        super(s);
    }

    public CantReadLogException(){
        super();
    }
}
