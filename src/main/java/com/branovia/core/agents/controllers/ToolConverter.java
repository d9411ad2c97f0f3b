/*
 * Maps a tool entity to the DTO shown to users: its id, its name, an image URI looked up by that
 * name, and whether it is managed.
 */
package com.branovia.core.agents.controllers;

import com.branovia.core.agents.dtos.ToolDto;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.rest.RestUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolConverter {

    @Autowired
    private RestUtils restUtils;

    public ToolDto convert(Tool tool) {
        // The tool type is derived from the native flag, not read from the entity. A native tool
        // reports UNMANAGED, and any other tool reports MANAGED.
        return new ToolDto()
                .setId(tool.getId())
                .setToolName(tool.getName())
                .setImageSrc(restUtils.getToolImageUri(tool.getName()))
                .setToolType(tool.isNative() ? ToolType.UNMANAGED : ToolType.MANAGED);
    }
}
