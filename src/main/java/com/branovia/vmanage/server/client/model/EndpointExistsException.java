/*
 * Checked exception that carries an optional message and, through IsSerializable, can be returned
 * across GWT RPC; it defines no extra state.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class EndpointExistsException extends Exception implements
    Serializable, IsSerializable {
  private static final long serialVersionUID = 4862555538890771795L;

  public EndpointExistsException() {
    super();
  }

  public EndpointExistsException( String message ) {
    super( message );
  }
}
