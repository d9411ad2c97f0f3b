package com.branovia.management.compliance.rules.entities;

/**
 * Will determine whether the rule was applied for a service or for tool configuration.
 */
public enum AppliedFor {

    /**
     * If the rule was applied for a service (the default)
     */
    SERVICE,

    /**
     * If the rule was applied for a specific tool
     */
    TOOL
}
