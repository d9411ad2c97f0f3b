package com.branovia.core.activities.dtos;

/**
 * Holds the action and optional exception id for a new activity; setters return this for chaining.
 */
public class CreateActivityDto {
    private ActivityAction action;
    /**
     * Boxed, so it can stay null when no exception applies.
     */
    private Long exceptionId;

    public ActivityAction getAction() {
        return action;
    }

    public CreateActivityDto setAction(ActivityAction action) {
        this.action = action;
        return this;
    }

    public Long getExceptionId() {
        return exceptionId;
    }

    public CreateActivityDto setExceptionId(Long exceptionId) {
        this.exceptionId = exceptionId;
        return this;
    }

    /**
     * Concatenation prints null fields as the text null rather than throwing.
     */
    @Override
    public String toString() {
        return "CreateActivityDto{" +
                ", action=" + action +
                ", exceptionId=" + exceptionId +
                '}';
    }
}
