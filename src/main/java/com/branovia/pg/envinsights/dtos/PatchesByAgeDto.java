/*
 * Describes one patch row with its creation time, severity, category and endpoint update status,
 * with setters that return this for chaining.
 */
package com.branovia.pg.envinsights.dtos;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateSeverity;

import java.util.Date;

public class PatchesByAgeDto {
    private Long id;
    /**
     * A mutable java.util.Date kept by reference: the setter stores the given object and the
     * getter returns it, so changing it outside changes this row.
     */
    private Date creationTime;
    private UpdateSeverity severity;
    private String category;
    private EndpointUpdateStatus status;

    public Long getId() {
        return id;
    }

    public PatchesByAgeDto setId(Long id) {
        this.id = id;
        return this;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public PatchesByAgeDto setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public UpdateSeverity getSeverity() {
        return severity;
    }

    public PatchesByAgeDto setSeverity(UpdateSeverity severity) {
        this.severity = severity;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public PatchesByAgeDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public EndpointUpdateStatus getStatus() {
        return status;
    }

    public PatchesByAgeDto setStatus(EndpointUpdateStatus status) {
        this.status = status;
        return this;
    }
}
