/*
 * Checked exception for a rejected user name; it is marked for Java and GWT RPC serialization so
 * it can reach the client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class BadUserNameException extends Exception implements IsSerializable, Serializable {
  private static final long serialVersionUID = -1990688681316013662L;

  public BadUserNameException(String s) {
    super(s);
  }

  /**
   * GWT RPC rebuilds the exception through this no-argument constructor.
   */
  public BadUserNameException() {}

}
