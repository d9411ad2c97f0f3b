/*
 * Declares which Tool properties the query engine can search. Each call maps a search field name
 * to an entity path, and "vaiId" reaches into the vais collection.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Tool;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
class ToolSearchDefinition implements EntitySearchDefinition<Tool> {
    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addLongField("vaiId", "vais.id")
                .addStringField("rulesPriorities", "rulesPriorities");
    }
}
