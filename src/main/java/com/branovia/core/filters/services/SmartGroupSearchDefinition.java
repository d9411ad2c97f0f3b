/*
 * Declares which SavedFilter properties the query engine can search and under what names. Each
 * call maps an exposed field to an entity property path with a type: long, string, enum or
 * boolean. Nested paths such as creator.id allow filtering by the creator's and the last updater's
 * ids.
 */
package com.branovia.core.filters.services;

import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class SmartGroupSearchDefinition implements EntitySearchDefinition<SavedFilter> {

	public void define(EntitySearchDefBuilder builder) {
		builder.addLongField("id", "id")
			.addStringField("name", "name")
			.addStringField("filter", "filter")
			.addEnumField("type", "type", SavedFilterType.class)
			.addLongField("creatorId", "creator.id")
			.addLongField("updatedById", "updatedBy.id")
			.addBooleanField("forPatching", "isForPatching")
			.addEnumField("status", "status", GroupStatus.class);
	}

}
