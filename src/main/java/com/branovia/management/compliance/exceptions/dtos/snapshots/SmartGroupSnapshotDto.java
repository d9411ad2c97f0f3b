/*
 * Holds a smart group's id, name and filter text for a rule snapshot. The filter is stored as an
 * opaque string that is never parsed or checked here, and setters return this for chaining.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class SmartGroupSnapshotDto {
    private Long id;
    private String name;
    private String filter;

    public Long getId() {
        return id;
    }

    public SmartGroupSnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public SmartGroupSnapshotDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public SmartGroupSnapshotDto setFilter(String filter) {
        this.filter = filter;
        return this;
    }
}
