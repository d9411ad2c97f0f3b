/*
 * Marks a Spring Security AuthenticationProvider as the LDAP one, adding no methods.
 */
package com.branovia.core.authorization.services;

import org.springframework.security.authentication.AuthenticationProvider;

public interface LdapAuthenticationProvider extends AuthenticationProvider {
}
