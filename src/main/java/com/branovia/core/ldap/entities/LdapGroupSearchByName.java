/*
 * Searches for group objects with an exact name and maps each hit to an LdapGroup that carries
 * only its name.
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.LdapSpringBeansContainer;
import com.branovia.model.LdapGroup;

import org.springframework.ldap.support.LdapEncoder;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class LdapGroupSearchByName implements LdapSearch<LdapGroup> {

	private static final String NAME_PLACE_HOLDER = "{0}";
	
	private static final String FILTER_TEMPLATE = "(&(objectClass=group)(name={0}))";

	private String filter;

	/**
	 * The name is escaped before it replaces {0}, so characters such as * or ( match literally
	 * instead of acting as filter syntax.
	 */
	public LdapGroupSearchByName(String name) {
		this.filter = FILTER_TEMPLATE.replace(NAME_PLACE_HOLDER,
				LdapEncoder.filterEncode(name));
	}

	@Override
	public String getSearchFilter() {
		return filter;
	}

	@Override
	public LdapGroup toResult(Attributes attributes) throws NamingException {
		// Only the name attribute is copied; no other LdapGroup field is set here.
		LdapGroup group = new LdapGroup();
		group.setName(LdapSpringBeansContainer.getInstance()
				.getActiveDirectoryUtils().getStringAttribute(attributes, "name"));
		return group;
	}
}
