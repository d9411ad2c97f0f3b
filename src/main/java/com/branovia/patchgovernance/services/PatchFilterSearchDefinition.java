/*
 * Declares, for the query engine, which PatchFilter properties a JSON search may filter on,
 * pairing each public field name with an entity path.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * The fields of the patch filters that a JSON query can name.
 */
@Component
public class PatchFilterSearchDefinition implements EntitySearchDefinition<PatchFilter> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // The first argument is the name a query uses and the second the entity path. createdBy
        // and modifiedBy resolve to the linked users' ids, and autoRPRuleName resolves to names
        // under autoRPRules.
        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("description", "description")
                .addStringField("filters", "filters")
                .addLongField("createdBy", "createdBy.id")
                .addLongField("modifiedBy", "modifiedBy.id")
                .addStringField("autoRPRuleName", "autoRPRules.name");
    }
}
