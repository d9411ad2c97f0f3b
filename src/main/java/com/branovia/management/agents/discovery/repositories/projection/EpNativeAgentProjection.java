/*
 * Read-only query projection of an endpoint native agent that exposes only the server id, status,
 * last discovery time, agent name and version, and observed key/value properties.
 */
package com.branovia.management.agents.discovery.repositories.projection;

import com.branovia.model.shared.EndpointVagentStatus;

import java.util.Date;
import java.util.List;

public interface EpNativeAgentProjection {
    EndpointServerProjection getEndpointServer();
    EndpointVagentStatus getStatus();
    Date getLastDiscovered();
    AgentProjection getAgent();

    /**
     * Nested projections keep each related row down to the columns shown.
     */
    List<ObservedPropertiesProjection> getObservedProperties();

    interface EndpointServerProjection{
        Long getId();
    }
    interface ObservedPropertiesProjection{
        String getKey();
        String getValue();
    }
    interface AgentProjection{
        String getName();
        String getVersion();
    }
}
