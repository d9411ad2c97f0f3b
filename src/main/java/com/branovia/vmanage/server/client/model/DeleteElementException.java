/*
 * Checked, GWT-serializable exception with all four standard Exception constructors, so callers
 * can wrap a lower-level cause with or without their own message.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class DeleteElementException extends Exception implements Serializable,
    IsSerializable {

  private static final long serialVersionUID = -7385709539986121875L;

  public DeleteElementException() {
    super();
  }

  public DeleteElementException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DeleteElementException( String message ) {
    super( message );
  }

  public DeleteElementException( Throwable cause ) {
    super( cause );
  }

}
