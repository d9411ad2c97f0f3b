/*
 * Checked exception for SNMP properties that were rejected; it is serializable for Java and GWT
 * RPC so the message can reach the client.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class BadSNMPPropertiesException extends Exception implements IsSerializable, Serializable {
  private static final long serialVersionUID = 3199736983503232992L;

  public BadSNMPPropertiesException(String s) {
    super(s);
  }

  /**
   * GWT RPC rebuilds the exception through this no-argument constructor.
   */
  public BadSNMPPropertiesException() {}
}
