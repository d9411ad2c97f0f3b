/*
 * Captures a category's id and name inside a management service snapshot; setters return this so
 * both can be set in one chain.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class CategorySnapshotDto {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public CategorySnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public CategorySnapshotDto setName(String name) {
        this.name = name;
        return this;
    }
}
