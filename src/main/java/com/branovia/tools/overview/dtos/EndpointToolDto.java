/*
 * Carries one tool's status on one endpoint server for the REST layer: server name and IP list,
 * tool id and type, installed version, operating system as text, and a state. Every setter returns
 * this, so a DTO can be filled in one chained expression.
 */
package com.branovia.tools.overview.dtos;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.rest.dtos.BaseDto;

import java.util.List;

public class EndpointToolDto extends BaseDto<EndpointToolDto> {

    /**
     * Typed with the nested ToolState declared below, not with the entity enum of the same name in
     * the entities package.
     */
    private ToolState toolState;

    private List<String> serverIps;
    private String serverName;

    private Long toolId;
    private ToolType type;
    private String installationVersion;
    private String endpointOs;

    public List<String> getServerIps() {
        return serverIps;
    }

    public EndpointToolDto setServerIps(List<String> serverIps) {
        this.serverIps = serverIps;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public EndpointToolDto setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public EndpointToolDto setToolState(ToolState toolState) {
        this.toolState = toolState;
        return this;
    }

    public ToolState getToolState() {
        return toolState;
    }

    public Long getToolId() {
        return toolId;
    }

    public EndpointToolDto setToolId(Long toolId) {
        this.toolId = toolId;
        return this;
    }

    public ToolType getType() {
        return type;
    }

    public EndpointToolDto setType(ToolType type) {
        this.type = type;
        return this;
    }

    public String getInstallationVersion() {
        return installationVersion;
    }

    public EndpointToolDto setInstallationVersion(String installationVersion) {
        this.installationVersion = installationVersion;
        return this;
    }

    public String getEndpointOs() {
        return endpointOs;
    }

    public EndpointToolDto setEndpointOs(String endpointOs) {
        this.endpointOs = endpointOs;
        return this;
    }

    /**
     * Has the same six constant names as the entity ToolState but in a different order, so
     * converting between the two by name keeps values aligned while converting by ordinal would
     * not.
     */
    public static enum ToolState {
        OK, WARNING, ERROR, NO_DATA, NOT_RUNNING, MISSING;
    }
}
