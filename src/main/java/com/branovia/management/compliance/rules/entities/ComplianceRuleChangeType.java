package com.branovia.management.compliance.rules.entities;

/**
 * These names are stored as text in ComplianceRule.lastChange, so renaming a constant stops saved
 * values from matching.
 */
public enum ComplianceRuleChangeType {

    /**
     * No change was made, that requires a reschedule.
     */
    NONE,

    /**
     * The retry strategy had changed
     */
    RETRY_STRATEGY,

    /**
     * The scheduler had changed
     */
    SCHEDULER_CHANGE
}
