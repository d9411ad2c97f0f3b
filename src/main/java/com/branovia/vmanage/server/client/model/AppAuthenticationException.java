/*
 * Carries a message-only authentication failure as a Spring Security AuthenticationException,
 * which is unchecked, so callers need not declare it.
 */
package com.branovia.vmanage.server.client.model;

import org.springframework.security.core.AuthenticationException;

public class AppAuthenticationException extends AuthenticationException {

  private static final long serialVersionUID = -1520203715523728340L;

  public AppAuthenticationException(String msg) {
    super(msg);
  }

}
