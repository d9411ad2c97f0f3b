/*
 * Tags which of three login formats DomainUser.build matched: backslash, at-sign or distinguished
 * name.
 */
package com.branovia.core.ldap.entities;

public enum AccountStyle {
	SAM, PRINCIPAL, DN
}
