/*
 * Registers the search fields that the query engine offers for patch limitation rules, mapping
 * each public field name to an entity property path; dotted paths such as tag.name, createdBy.id
 * and savedFilters.id reach into the rule's associated entities.
 */
package com.branovia.pg.patchlimit;

import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class PatchLimitationRuleSearchDefinition implements EntitySearchDefinition<PatchLimitationRule> {
    /**
     * createdBy is registered as an integer field, unlike the long id fields, and savedFilterIds
     * matches against the ids in the rule's saved filters collection.
     */
    public void define(EntitySearchDefBuilder builder) {

        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("description", "description")
                .addBooleanField("enabled", "enabled")
                .addDateField("modificationTime", "modificationTime")

                //tag properties
                .addLongField("tagId", "tag.id")
                .addStringField("tagName", "tag.name")

                // createdBy joins
                .addIntegerField("createdBy", "createdBy.id")

                // saved filters
                .addLongField("savedFilterIds", "savedFilters.id");

    }
}
