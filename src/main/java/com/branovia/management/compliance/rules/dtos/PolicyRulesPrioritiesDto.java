/*
 * Pairs the priorities as they stand with the desired priorities. Through JsonInclude NON_NULL,
 * Jackson leaves a null list out of the JSON, so a payload can carry just one of the two lists.
 */
package com.branovia.management.compliance.rules.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyRulesPrioritiesDto {
    private List<Long> previousPriorities;

    private List<Long> desiredPriorities;

    public List<Long> getPreviousPriorities() {
        return previousPriorities;
    }

    public PolicyRulesPrioritiesDto setPreviousPriorities(List<Long> previousPriorities) {
        this.previousPriorities = previousPriorities;
        return this;
    }

    public List<Long> getDesiredPriorities() {
        return desiredPriorities;
    }

    public PolicyRulesPrioritiesDto setDesiredPriorities(List<Long> desiredPriorities) {
        this.desiredPriorities = desiredPriorities;
        return this;
    }
}
