/*
 * Declares which BackendDiscoveryEntry properties the query engine may filter on, under which
 * query names, and with which field type: long, string, boolean or enum.
 */
package com.branovia.core.discovery.backend.services;

import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * As a Spring component it is created once as a bean; it holds no state, since define only writes
 * to the builder it is given.
 */
@Component
public class BackendDiscoverySearchDefinition implements EntitySearchDefinition<BackendDiscoveryEntry> {
    /**
     * The left name is the query field clients filter on; the right one is the entity property
     * path. backendId follows the backend association to its id.
     */
    public void define(EntitySearchDefBuilder builder) {
        // Several query names differ from property names, such as serverIp for endpointIp,
        // toolVersion for agentVersion and isToolOk for agentOk. Renaming an entity property
        // therefore means changing only the right-hand name. agentVirtualLevel filters on enum
        // values such as MANAGED and UNMANAGED, which the parser sets.
        builder.
                addLongField("id", "id").
                addStringField("serverName", "endpointName").
                addStringField("serverHost", "endpointHost").
                addStringField("serverIp", "endpointIp").
                addStringField("toolName", "toolName").
                addStringField("toolVersion", "agentVersion").
                addBooleanField("isToolOk", "agentOk").
                addBooleanField("isConnectedToBackend", "connectedToBackend").
                addBooleanField("isDeployed", "deployed").
                addStringField("backendName", "backendName").
                addStringField("backendHost", "backendHost").
                addStringField("policyGroups", "policyGroups").
                addEnumField("agentVirtualLevel", "agentVirtualLevel", BackendDiscoveryEntry.AgentVirtualLevel.class).
                addLongField("backendId", "backend.id");
    }
}
