/*
 * Names the management tool and its version as text inside a service snapshot. Version is kept as
 * a plain string, not parsed, and setters return this for chaining.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class ManagementToolSnapshotDto {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public ManagementToolSnapshotDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public ManagementToolSnapshotDto setVersion(String version) {
        this.version = version;
        return this;
    }
}
