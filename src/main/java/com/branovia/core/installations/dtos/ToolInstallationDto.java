/*
 * Carries one tool installation between layers as a mutable bean: management tool name, version
 * and service name, an image source, a state, a tool type and a list of observed properties. Every
 * setter returns this, so values can be set in one chained expression. Equality and the hash code
 * start from the base class's own and then use five of the fields; toolType and params take no
 * part, so two instances that differ only there compare equal and hash alike.
 */
package com.branovia.core.installations.dtos;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.tools.overview.dtos.EndpointToolDto;

import java.util.List;
import java.util.Objects;

public final class ToolInstallationDto extends BaseDto<ToolInstallationDto> {
    
    private String managementToolName;
    private String managementToolVersion;
    private String managementServiceName;
    private String imageSrc;
    private EndpointToolDto.ToolState state;
    private ToolType toolType;
    /**
     * Kept as the very list passed in, because the setter does not copy it, so later changes to
     * that list show through this object.
     */
    private List<ObservedAgentPropertyDto> params;
    
    public String getManagementToolName() {
        return managementToolName;
    }
    
    public ToolInstallationDto setManagementToolName(final String managementToolName) {
        this.managementToolName = managementToolName;
        return this;
    }
    
    public String getManagementToolVersion() {
        return managementToolVersion;
    }
    
    public ToolInstallationDto setManagementToolVersion(final String managementToolVersion) {
        this.managementToolVersion = managementToolVersion;
        return this;
    }
    
    public String getManagementServiceName() {
        return managementServiceName;
    }
    
    public ToolInstallationDto setManagementServiceName(final String managementServiceName) {
        this.managementServiceName = managementServiceName;
        return this;
    }
    
    public String getImageSrc() {
        return imageSrc;
    }
    
    public ToolInstallationDto setImageSrc(final String imageSrc) {
        this.imageSrc = imageSrc;
        return this;
    }

    public EndpointToolDto.ToolState getState() {
        return state;
    }

    public ToolInstallationDto setState(final EndpointToolDto.ToolState state) {
        this.state = state;
        return this;
    }
    
    public ToolType getToolType() {
        return toolType;
    }
    
    public ToolInstallationDto setToolType(final ToolType toolType) {
        this.toolType = toolType;
        return this;
    }
    
    public List<ObservedAgentPropertyDto> getParams() {
        return params;
    }
    
    public ToolInstallationDto setParams(final List<ObservedAgentPropertyDto> params) {
        this.params = params;
        return this;
    }
    
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // Requires an exact class match rather than instanceof; the class is final, so no subclass
        // can reach this point.
        if(o == null || this.getClass() != o.getClass()) {
            return false;
        }
        // The fields inherited from the base class must match before the fields declared here are
        // compared.
        if(!super.equals(o)) {
            return false;
        }
        final ToolInstallationDto that = (ToolInstallationDto) o;
        // state is compared by reference with ==, while the other fields are compared null-safely
        // through Objects.equals.
        return Objects.equals(managementToolName, that.managementToolName) &&
                Objects.equals(managementToolVersion, that.managementToolVersion) &&
                Objects.equals(managementServiceName, that.managementServiceName) &&
                Objects.equals(imageSrc, that.imageSrc) &&
                state == that.state;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), managementToolName, managementToolVersion, managementServiceName, imageSrc, state);
    }
}
