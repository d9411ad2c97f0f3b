/*
 * Turns compliance exceptions into remediation activities by grouping them by the remediator the
 * handler resolves for each one and calling every remediator once with its group. Two public entry
 * points feed this path. One takes ids, filters out non-remediable exceptions and returns how many
 * remain; the other takes ids that must all exist and returns the created activities.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.remediation.remediators.ComplianceRemediator;
import com.branovia.management.compliance.remediation.utils.RemediatorsHandler;
import com.branovia.model.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
final class ComplianceRemediationServiceImpl implements ComplianceRemediationService {

    @Autowired
    private ComplianceExceptionService exceptionService;
    @Autowired
    private RemediatorsHandler remediatorsHandler;

    @Override
    @Transactional
    @PermitAll
    public long remediateRemediatable(List<Long> ids) {

        // The count is taken from the filtered list before remediation, so it counts exceptions
        // handed on, not activities created.
        long result = 0;
        List<ComplianceException> complianceExceptions = exceptionService.readByIds(ids.toArray(new Long[]{}));
        List<ComplianceException> remediatableExceptions = remediatorsHandler.filterOutNonRemediable(complianceExceptions);

        result = remediatableExceptions.size();

        remediate(remediatableExceptions);

        return result;
    }


    @Override
    @Transactional
    @PermitAll
    public List<Activity> remediate(Long... exceptionIds) {
        // A null or empty id array returns the immutable empty list without reading anything.
        List<Activity> result = Collections.emptyList();

        if (ArrayUtils.isNotEmpty(exceptionIds)) {
            List<ComplianceException> exceptionsToRemediation = exceptionService.readByIds(exceptionIds);
            // If fewer exceptions are read than ids were given, e.g. 3 ids with only 2 found, the
            // call aborts with IllegalArgumentException before any remediator runs.
            if(exceptionIds.length > exceptionsToRemediation.size())
                throw new IllegalArgumentException(Messages.message("compliance.exceptions.not.found"));

            Validate.notEmpty(exceptionsToRemediation, Messages.message("compliance.rule.err.name.empty"));
            result = remediate(exceptionsToRemediation);
        }

        return result;
    }


    private List<Activity> remediate(List<ComplianceException> exceptions) {
        Map<ComplianceRemediator, List<ComplianceException>> remdiatorToExceptions = groupByRemdiator(exceptions);

        return remediate(remdiatorToExceptions);
    }


    /**
     * Exceptions for which the handler returns no remediator are dropped silently; within a group
     * the input order is kept.
     */
    private Map<ComplianceRemediator, List<ComplianceException>> groupByRemdiator(List<ComplianceException> exceptions) {
        // Keys rely on the remediator's equals and hashCode, and HashMap iteration order is
        // unspecified, so the order of groups in the result is not fixed.
        Map<ComplianceRemediator, List<ComplianceException>> complianceRemediatorListMap = new HashMap<>();
        for (ComplianceException exception : exceptions) {
            ComplianceRemediator resolver = remediatorsHandler.read(exception);
            if (resolver != null) {
                if (!complianceRemediatorListMap.containsKey(resolver)) {
                    complianceRemediatorListMap.put(resolver, new ArrayList<ComplianceException>());
                }

                complianceRemediatorListMap.get(resolver).add(exception);
            }
        }

        return complianceRemediatorListMap;
    }


    private List<Activity> remediate(Map<ComplianceRemediator, List<ComplianceException>> remdiatorToExceptions) {
        List<Activity> activities = new ArrayList<>();
        for (Map.Entry<ComplianceRemediator, List<ComplianceException>> entry : remdiatorToExceptions.entrySet()) {
            ComplianceRemediator remediator = entry.getKey();

            List<ComplianceException> relatedExceptions = entry.getValue();

            // Each remediator gets its whole group in one call, and its activities are appended to
            // the result.
            List<Activity> remediatorsActivities = remediator.remediate(relatedExceptions);
            activities.addAll(remediatorsActivities);

        }
        return activities;
    }
}
