/*
 * Selects whether LdapDirectGroupMembershipsSearch matches its key against distinguishedName or
 * objectSid.
 */
package com.branovia.core.ldap.entities;

public enum FindBy {
	SID, DN
}
