/*
 * Finds the person entry with a given distinguished name and converts its attributes into an
 * LdapUser through the shared attribute converter bean.
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.model.LdapUser;

import org.springframework.ldap.support.LdapEncoder;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class LdapUserByFullDnSearch implements LdapSearch<LdapUser>{

	private static final String FILTER_TEMPLATE = "(&(objectclass=person)(distinguishedName=%s))";
	
    private String filter ;
	
	public LdapUserByFullDnSearch(String fullDn) {
		// The DN is escaped before being formatted in, since parentheses, asterisks or backslashes
		// in it would otherwise change the filter.
		this.filter = String.format(FILTER_TEMPLATE, LdapEncoder.filterEncode(fullDn));
	}
	
	@Override
	public String getSearchFilter() {
		return filter;
	}

	@Override
	public LdapUser toResult(Attributes attributes) throws NamingException {
		return LdapSpringBeansContainer.getInstance()
				.getLdapAttributeConverter().toLdapUser(attributes);
	}

}
