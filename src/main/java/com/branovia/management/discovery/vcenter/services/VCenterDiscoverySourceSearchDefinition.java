/*
 * Registers the vCenter source properties that the query engine can match against when search runs
 * a JSON query.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class VCenterDiscoverySourceSearchDefinition implements EntitySearchDefinition<VCenterDiscoverySource>
{
	@Override
	public void define(EntitySearchDefBuilder builder)
	{
		// Each call pairs a query field name with the entity property it reads. The password is
		// not among them.
		builder.addLongField("id", "id")
				.addStringField("name", "name")
				.addStringField("host", "host")
				.addStringField("userName", "userName");
	}
}
