/*
 * Carries only a plan's id and name; the setters return this, so a caller can build one in a
 * single chained expression.
 */
package com.branovia.management.patch.workflow.management.api.dtos;

/**
 * An active remediation plan that uses a workflow.
 */
public class UsedByRemediationPlanDto {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public UsedByRemediationPlanDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public UsedByRemediationPlanDto setName(String name) {
        this.name = name;
        return this;
    }
}
