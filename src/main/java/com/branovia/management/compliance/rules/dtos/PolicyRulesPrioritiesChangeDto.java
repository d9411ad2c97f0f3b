/*
 * Holds a previous and a desired list of priority ids, with no accessors.
 */
package com.branovia.management.compliance.rules.dtos;

import java.util.List;

public class PolicyRulesPrioritiesChangeDto {
    private List<Long> previuosPriorities;

    private List<Long> desiredPriorities;
}
