package com.branovia.core.discovery.backend.services;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Backend policy groups normalization service.
 */
@Component
public class BackendPolicyGroupsNormalizer {

    /**
     * Policy groups delimiter.
     */
    private static final String DELIMITER = ",";

    /**
     * Converts backend policy groups by converting to upper-case and sorting them.
     *
     * @param policyGroups backend assigned policy groups.
     * @return Normalized backend policy groups.
     */
    public String normalize(String policyGroups) {
        String result = policyGroups;
        // Null, empty or blank input is returned as given.
        if (StringUtils.isNotBlank(policyGroups)) {
            // Parts are not trimmed, so "b, a" yields " A,B" because the kept space sorts first.
            String[] sortedPolicyGroups = policyGroups.toUpperCase().split(DELIMITER);
            Arrays.sort(sortedPolicyGroups);
            result = StringUtils.join(sortedPolicyGroups, DELIMITER);
        }
        return result;
    }
}
