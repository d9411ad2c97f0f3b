/*
 * Holds the result of one plan in a batch action: which plan, whether the action worked and a
 * message. The fluent setters return this, so a result can be built in one chained expression.
 */
package com.branovia.patchgovernance.dtos;

/**
 * Outcome of a batch action (delete, cancel, archive) on one remediation plan.
 */
public class RemediationPlanActionDto {

    private Long id;
    private String name;
    /**
     * Starts false, so a result counts as failed until setSuccess(true) is called.
     */
    private boolean success;
    private String message;

    public Long getId() {
        return id;
    }

    public RemediationPlanActionDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public RemediationPlanActionDto setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public RemediationPlanActionDto setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public RemediationPlanActionDto setMessage(String message) {
        this.message = message;
        return this;
    }
}
