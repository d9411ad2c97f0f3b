/*
 * Maps the field names that searches use (left) onto EndpointToolState property paths (right).
 * Each field is declared as a long, string or enum type, and enums carry their class. tagId goes
 * through the tags association, and toolVersion maps to the managed installation version only.
 */
package com.branovia.tools.overview.services;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.os.OsName;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.ToolState;

import org.springframework.stereotype.Component;

/**
 * An instance of {@link EntitySearchDefinition} that maps the fields between dto and entity level.
 */
@Component
public class EndpointToolStateSearchDefinition implements EntitySearchDefinition<EndpointToolState> {

    /**
     * The builder is filled in place and define returns nothing, so a field is searchable only if
     * it is registered here.
     */
    public void define(EntitySearchDefBuilder builder) {
        builder
                //endpoint fields
                .addLongField("serverId", "endpointId")
                .addEnumField("serverOs", "endpointOs", OsName.class)
                .addLongField("tagId", "tags.id")
                .addLongField("discoverySourceId", "endpointDiscoveryId")
                .addStringField("serverName", "endpointName")
                .addStringField("endpointIps", "endpointIps")

                //tool fields
                .addLongField("toolId", "toolId")
                .addStringField("managementToolName", "toolName")
                .addStringField("toolVersion", "installationVersion")
                .addEnumField("toolState", "toolState", ToolState.class)
                .addEnumField("toolType", "toolType", ToolType.class)

        ;
    }

}
