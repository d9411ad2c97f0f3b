/*
 * Checked exception that takes an optional message and can travel over GWT RPC through
 * IsSerializable.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class IPBusyException extends Exception implements
Serializable, IsSerializable {

private static final long serialVersionUID = 4862555538890771795L;

public IPBusyException() {
  super();
}

public IPBusyException( String message ) {
  super( message );
}

}
