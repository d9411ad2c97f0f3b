/*
 * A checked exception with no state, marked only with java.io.Serializable.
 */
package com.branovia.vmanage.server.client.model;

import java.io.Serializable;

public class UsernameBusyException extends Exception implements Serializable {

  private static final long serialVersionUID = 817617955993036123L;
  
}
