/*
 * Pairs an LDAP filter string with a mapper that turns each matching entry's attributes into a T.
 */
package com.branovia.core.ldap.entities;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public interface LdapSearch<T> {
	public String getSearchFilter();
	public T toResult(Attributes attributes) throws NamingException;
}
