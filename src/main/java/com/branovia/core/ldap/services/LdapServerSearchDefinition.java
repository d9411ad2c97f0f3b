/*
 * Declares which LdapServer properties the query engine may filter on. Each call maps a query
 * field name to an entity property: for example, the query field user maps to userName and host
 * maps to hosts.
 */
package com.branovia.core.ldap.services;

import com.branovia.model.LdapServer;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class LdapServerSearchDefinition implements EntitySearchDefinition<LdapServer> {

	@Override
	public void define(EntitySearchDefBuilder builder) {
		builder
			.addLongField("id", "id")
    		.addStringField("user", "userName")
    		.addStringField("domain", "domain")
    		.addStringField("host", "hosts");
	}

}
