/*
 * Static helpers converting between Agent entities, Tool DTOs and CToolPermission client objects;
 * the collection overload delegates each element to the single-Agent overload.
 */
package com.branovia.vmanage.server.shared;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.vmanage.server.client.model.CToolPermission;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AgentConverter {

    public static Agent toModel(Tool dto) {
        if(dto==null)
            return null;

        String name = dto.getName();
        String version = dto.getVersion();

        return new Agent(name, version);
    }

    public static CToolPermission toCToolPermission(Agent model, String displayName) {
        if(model==null)
            return null;

        // Only the agent's name is carried over; the version is not.
        return new CToolPermission().setToolName(model.getName());
    }

    public static CToolPermission toCToolPermission(ToolVersionBo toolVersionBo) {

        // Unlike the Agent overload, this one also copies the inherited flag.
        return new CToolPermission().setToolName(toolVersionBo.getName())
                                    .setInherited(toolVersionBo.isInherited());
    }

    public static Collection<CToolPermission> toCToolPermission(Collection<Agent> models) {
        if(models==null)
            return null;

        // A fresh list keeps the input's iteration order; a null agent in the input becomes a null
        // entry.
        Collection<CToolPermission> dto = new ArrayList<>();

        for(Agent model : models)
            dto.add(toCToolPermission(model, null));

        return dto;
    }

    public static Tool toDto(Agent model, String displayName) {
        if(model==null)
            return null;

        String name = model.getName();
        String version = model.getVersion();

        return new Tool(name, version, displayName);
    }

    public static Tool toDto(String toolName) {

        if(toolName==null)
            return null;

        // With only a name known, the version stays null and the name doubles as the display name,
        // e.g. "lint" gives Tool("lint", null, "lint").
        return new Tool(toolName,null, toolName);
    }
}
