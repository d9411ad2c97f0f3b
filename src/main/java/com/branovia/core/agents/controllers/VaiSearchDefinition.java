/*
 * Declares which VAI fields can be searched. It registers id as a long field and tool name, tool
 * version, virtual version and architecture as string fields through the builder.
 */
package com.branovia.core.agents.controllers;

import com.branovia.core.agents.entities.Vai;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class VaiSearchDefinition implements EntitySearchDefinition<Vai> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Every call passes the same name as both arguments. A field missing from this list cannot
        // be searched.
        builder
                .addLongField("id", "id")
                .addStringField("toolName", "toolName")
                .addStringField("toolVersion", "toolVersion")
                .addStringField("virtualVersion", "virtualVersion")
                .addStringField("architecture", "architecture");
    }

}
