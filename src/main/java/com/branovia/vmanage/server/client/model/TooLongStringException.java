/*
 * A checked exception with no fields or message, serializable for both plain Java and GWT RPC.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TooLongStringException extends Exception implements Serializable, IsSerializable {

  private static final long serialVersionUID = -8946137515328061228L;

}
