/*
 * Transfer object for a tool that holds its name, whether it is managed or unmanaged, and an image
 * source, with setters that chain on top of BaseDto.
 */
package com.branovia.core.agents.dtos;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.rest.dtos.BaseDto;

public class ToolDto extends BaseDto<ToolDto> {

    private String toolName;

    /**
     * Holds MANAGED or UNMANAGED and is null until it is set.
     */
    private ToolType toolType;

    private String imageSrc;

    public String getImageSrc() {
	return imageSrc;
    }

    public ToolDto setImageSrc(String imageSrc) {
	this.imageSrc = imageSrc;
	return this;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public ToolDto setToolType(ToolType toolType) {
        this.toolType = toolType;
        return this;
    }

    public String getToolName() {
        return toolName;
    }

    public ToolDto setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }
}
