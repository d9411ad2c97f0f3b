/*
 * Maps the ENDPOINT_SERVER_TOOL_VERSION_STATE_VIEW table as a read model linking one endpoint
 * server and one tool to a state and a version string. Server and tool are loaded as entities
 * through ENDPOINT_ID and TOOL_ID, and setters chain by returning this.
 */
package com.branovia.tools.overview.entities;

import com.branovia.core.agents.entities.Tool;
import com.branovia.model.EndpointServer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ENDPOINT_SERVER_TOOL_VERSION_STATE_VIEW")
public class EndpointToolStateView {

    /**
     * A string key with no accessor in this class, so it is filled by the persistence provider
     * from the table.
     */
    @Id
    private String id;

    /**
     * Each row points to one server, and several rows can share it, one per tool.
     */
    @ManyToOne
    @JoinColumn(name = "ENDPOINT_ID", nullable = false)
    private EndpointServer server;

    @ManyToOne
    @JoinColumn(name = "TOOL_ID", nullable = false)
    private Tool tool;

    @Column(name = "TOOL_STATE")
    @Enumerated(EnumType.STRING)
    private ToolState toolState;

    @Column(name = "TOOL_VERSION")
    private String toolVersion;

    public EndpointServer getServer() {
        return this.server;
    }

    public Tool getTool() {
        return this.tool;
    }

    public ToolState getToolState() {
        return this.toolState;
    }

    public EndpointToolStateView setServer(EndpointServer server) {
        this.server = server;
        return this;
    }

    public EndpointToolStateView setTool(Tool tool) {
        this.tool = tool;
        return this;
    }

    public EndpointToolStateView setToolState(ToolState toolState) {
        this.toolState = toolState;
        return this;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public EndpointToolStateView setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
        return this;
    }
}
