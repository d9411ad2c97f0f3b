/*
 * Declares remediation by exception ids: one call returns a count, the other a list of Activity.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.model.Activity;

import java.util.List;

public interface ComplianceRemediationService {
    long remediateRemediatable(List<Long> exceptionsIds);
    List<Activity> remediate(Long... ids);
}
