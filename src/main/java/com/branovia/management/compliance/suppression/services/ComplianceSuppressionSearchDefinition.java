/*
 * Registers the names a JsonQuery may filter and sort suppressions by, each mapped to an entity
 * property path. For example, ruleName resolves to rule.name and suppressorName to
 * suppressor.username. The controller's default sort field, suppressionDate, is one of these
 * names.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
class ComplianceSuppressionSearchDefinition implements EntitySearchDefinition<ComplianceSuppression> {
	@Override
	public void define(EntitySearchDefBuilder builder) {
		builder.
				addLongField("id", "id").
				addLongField("ruleId", "rule.id").
				addStringField("ruleName", "rule.name").
				addLongField("endpointId", "endpoint.id").
				addStringField("endpointName", "endpoint.name").
				addLongField("suppressorId", "suppressor.id").
				addStringField("suppressorName", "suppressor.username", NullValueStrategy.ENTITY).
				addDateField("suppressionDate", "suppressionDate").
				addDateField("expirationDate", "expirationDate");
	}
}
