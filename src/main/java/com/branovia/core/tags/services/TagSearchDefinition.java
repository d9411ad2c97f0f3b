/*
 * Registers which Tag properties the query engine may filter on: id as a long, source as a
 * TagSource enum, and name as a string.
 */
package com.branovia.core.tags.services;

import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class TagSearchDefinition implements EntitySearchDefinition<Tag>{

	public void define(EntitySearchDefBuilder builder) {
		builder.addLongField("id", "id")
		.addEnumField("source", "source", TagSource.class)
		.addStringField("name", "name");
	}

}
