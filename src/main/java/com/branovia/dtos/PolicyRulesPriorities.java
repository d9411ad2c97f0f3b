/*
 * Two lists of priorities with chaining setters. Both are stored by reference without copying, and
 * nothing here checks that they have the same size or line up by index.
 */
package com.branovia.dtos;

import java.util.List;

/**
 * Holds the previous and the desired priorities of policy rules.
 */
public final class PolicyRulesPriorities {

    /**
     * Null until set, since the class has no constructor or default value.
     */
    private List<Long> previousPriorities;
    private List<Long> desiredPriorities;

    public List<Long> getPreviousPriorities() {
        return previousPriorities;
    }

    public PolicyRulesPriorities setPreviousPriorities(List<Long> previousPriorities) {
        this.previousPriorities = previousPriorities;
        return this;
    }

    public List<Long> getDesiredPriorities() {
        return desiredPriorities;
    }

    public PolicyRulesPriorities setDesiredPriorities(List<Long> desiredPriorities) {
        this.desiredPriorities = desiredPriorities;
        return this;
    }
}
