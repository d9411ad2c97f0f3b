/*
 * Builds an LDAP filter that finds person entries by sAMAccountName and maps each hit to an
 * LdapUser through the shared converter. For a SAM-style login, DomainUser.getUser gives the bare
 * name this expects. For example, "j*doe" is encoded as "j\2adoe", so the filter reads
 * "(&(objectclass=person)(sAMAccountName=j\2adoe))".
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.model.LdapUser;

import org.springframework.ldap.support.LdapEncoder;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public final class LdapUserBySamAccountSearch implements LdapSearch<LdapUser>{

	private static final String SAMACCOUNT_PLACE_HOLDER = "{0}";
	
	private static final String FILTER_TEMPLATE = "(&(objectclass=person)(sAMAccountName={0}))";
	
    private String filter ;
	
	/**
	 * The value is matched as given, so it must be the bare account name without any "DOMAIN\"
	 * prefix.
	 */
	public LdapUserBySamAccountSearch(String samAccountToSearch) {
		this.filter = FILTER_TEMPLATE.replace(SAMACCOUNT_PLACE_HOLDER,
				LdapEncoder.filterEncode(samAccountToSearch));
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
