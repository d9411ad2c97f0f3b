/*
 * Describes a management service as recorded in a rule snapshot. It holds the service's id, name
 * and revision, a backend policy group name, and whether it runs agent-less or agent-full. It also
 * holds the tool behind the service, its properties, its category and its backend endpoint. Each
 * setter stores its argument and returns this, so a snapshot can be assembled in one chained
 * expression. Nested objects and the list are held by reference, not copied.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

import java.util.List;

public class ManagementServiceSnapshotDto {

    /**
     * Tells the two deployment styles apart. A service whose type was never set reports null
     * rather than either constant.
     */
    public enum Type {
        AGENT_LESS, AGENT_FULL;
    }

    private Long id;
    private String name;
    private String revision;
    private String backendPolicyGroup;
    private Type type;
    private ManagementToolSnapshotDto managementTool;
    /**
     * Kept as the very list passed to setProperties, so later changes to that list show through
     * getProperties; null stays null.
     */
    private List<ManagementServicePropertySnapshotDto> properties;
    private CategorySnapshotDto category;
    /**
     * Backend endpoint of the service, of the same type SnapshotDto uses for its server.
     */
    private EndpointSnapshotDto backend;

    public Long getId() {
        return id;
    }

    public ManagementServiceSnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ManagementServiceSnapshotDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getRevision() {
        return revision;
    }

    public String getBackendPolicyGroup() {
        return backendPolicyGroup;
    }

    public ManagementServiceSnapshotDto setBackendPolicyGroup(String backendPolicyGroup) {
        this.backendPolicyGroup = backendPolicyGroup;
        return this;
    }

    public ManagementServiceSnapshotDto setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    public Type getType() {
        return type;
    }

    public ManagementServiceSnapshotDto setType(Type type) {
        this.type = type;
        return this;
    }

    public ManagementToolSnapshotDto getManagementTool() {
        return managementTool;
    }

    public ManagementServiceSnapshotDto setManagementTool(ManagementToolSnapshotDto managementTool) {
        this.managementTool = managementTool;
        return this;
    }

    public List<ManagementServicePropertySnapshotDto> getProperties() {
        return properties;
    }

    public ManagementServiceSnapshotDto setProperties(List<ManagementServicePropertySnapshotDto> properties) {
        this.properties = properties;
        return this;
    }

    public CategorySnapshotDto getCategory() {
        return category;
    }

    public ManagementServiceSnapshotDto setCategory(CategorySnapshotDto category) {
        this.category = category;
        return this;
    }

    public EndpointSnapshotDto getBackend() {
        return backend;
    }

    public ManagementServiceSnapshotDto setBackend(EndpointSnapshotDto backend) {
        this.backend = backend;
        return this;
    }
}
