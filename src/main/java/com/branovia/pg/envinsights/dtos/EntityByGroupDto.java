/*
 * Describes one row of endpoints grouped by group name: the patch's severity, category, update
 * status and origin. Setters return this, so a row can be built in one expression.
 */
package com.branovia.pg.envinsights.dtos;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdateSeverity;

public class EntityByGroupDto {
    /**
     * Boxed, so unlike the primitive id in ComplianceDto it can be null.
     */
    private Long id;
    private String groupName;
    /**
     * EndpointsByGroupsCalculation compares this with == against UpdateSeverity.CRITICAL, so a
     * null severity never matches.
     */
    private UpdateSeverity severity;
    /**
     * Matched against the Reports security category set to pick out security patches.
     */
    private String category;
    /**
     * Compared with == against EndpointUpdateStatus.MISSING; null never matches.
     */
    private EndpointUpdateStatus status;
    private OriginType originType;
    private String originName;


    public EntityByGroupDto setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public EntityByGroupDto setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public EntityByGroupDto setSeverity(UpdateSeverity severity) {
        this.severity = severity;
        return this;
    }

    public UpdateSeverity getSeverity() {
        return severity;
    }

    public EntityByGroupDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public EntityByGroupDto setStatus(EndpointUpdateStatus status) {
        this.status = status;
        return this;
    }

    public EndpointUpdateStatus getStatus() {
        return status;
    }

    public EntityByGroupDto setOriginType(OriginType originType) {
        this.originType = originType;
        return this;
    }

    public OriginType getOriginType() {
        return originType;
    }

    public EntityByGroupDto setOriginName(String originName) {
        this.originName = originName;
        return this;
    }

    public String getOriginName() {
        return originName;
    }
}
