/*
 * Registers the searchable fields of compliance rules with the query engine. Each public field
 * name is mapped to the entity property path that the search resolves it against.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class ComplianceRuleSearchDefinition implements EntitySearchDefinition<ComplianceRule> {

	@Override
	public void define(EntitySearchDefBuilder builder) {
		// managementToolName is resolved through the rule's agent package, while managementToolId
		// uses the rule's direct tool link. PolicyServiceImpl combines both to cover rules bound
		// either way.
		builder.addLongField("id", "id")
				.addStringField("name", "name")
				.addBooleanField("enabled", "enabled")
				.addLongField("managementToolId", "tool.id")
				.addLongField("filterId", "filter.id")
				.addStringField("managementToolName", "agentPackage.agent.name");
	}
}
