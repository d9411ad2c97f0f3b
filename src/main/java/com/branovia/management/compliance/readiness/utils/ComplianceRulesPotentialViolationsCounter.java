package com.branovia.management.compliance.readiness.utils;

import com.branovia.management.compliance.rules.entities.ComplianceRule;

import java.util.List;

/**
 * Counts potential violations of compliance rules.
 */
public interface ComplianceRulesPotentialViolationsCounter {

    /**
     * Initialize the counter.
     */
    void init(int companyId);

    /**
     * @return the count
     */
    int readCount(long companyId);

    /**
     * Gives a list of Long values for one rule, unlike readCount's single company total.
     */
    List<Long> count(ComplianceRule rule);


    /**
     * Drops any cached state the counter holds.
     */
    void clearCaches();
}
