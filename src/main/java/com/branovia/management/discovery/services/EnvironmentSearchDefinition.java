/*
 * Tells the query engine which DiscoverySource fields can be searched: "id" as a long field and
 * "name" as a string field, each mapped to the entity property of the same name.
 */
package com.branovia.management.discovery.services;

import com.branovia.model.DiscoverySource;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public final class EnvironmentSearchDefinition implements EntitySearchDefinition<DiscoverySource> {

    public void define(EntitySearchDefBuilder builder) {
        builder.addLongField("id", "id")
                .addStringField("name", "name");
    }
}
