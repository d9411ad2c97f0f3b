/*
 * Builds an LDAP filter that finds person entries by userPrincipalName and maps each hit to an
 * LdapUser. The filter is fixed once in the constructor and returned as is by getSearchFilter.
 * toResult passes the attributes to the shared converter from LdapSpringBeansContainer.
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.model.LdapUser;

import org.springframework.ldap.support.LdapEncoder;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class LdapUserByPrincipalNameSearch implements LdapSearch<LdapUser>{

	/**
	 * The token is replaced with plain String.replace, not MessageFormat, so no quoting or index
	 * rules apply.
	 */
	private static final String PRINCIPAL_PLACE_HOLDER = "{0}";
	
	private static final String FILTER_TEMPLATE = "(&(objectclass=person)(userPrincipalName={0}))";
	
    private String filter ;
	
	/**
	 * The escaped value replaces every "{0}". Only person entries with exactly this
	 * userPrincipalName match.
	 */
	public LdapUserByPrincipalNameSearch(String principalToSearch) {
		this.filter = FILTER_TEMPLATE.replace(PRINCIPAL_PLACE_HOLDER,
				LdapEncoder.filterEncode(principalToSearch));
	}
	
	@Override
	public String getSearchFilter() {
		return filter;
	}

	@Override
	public LdapUser toResult(Attributes attributes) throws NamingException {
		// Mapping is the same as in the other person searches; only the filter differs.
		return LdapSpringBeansContainer.getInstance()
				.getLdapAttributeConverter().toLdapUser(attributes);
	}

}
