/*
 * Checked exception for an IP string that was rejected; it is serializable for Java and GWT RPC so
 * it can reach the client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class BadIpStringException extends Exception implements IsSerializable, Serializable {
  private static final long serialVersionUID = 4594858288220616743L;

  public BadIpStringException(String s) {
    super(s);
  }

  /**
   * GWT RPC rebuilds the exception through this no-argument constructor.
   */
  public BadIpStringException() {}

}
