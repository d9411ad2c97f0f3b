/*
 * Works out when a failed auto-remediation should be retried and how far along its interval list
 * it is. The caller supplies the interval list in minutes. The exception's retry details are reset
 * when the rule's retry strategy has changed, the index is advanced for system-created activities,
 * and a next attempt time is set from the current interval.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionRetryDetails;
import com.branovia.management.compliance.rules.entities.ComplianceRetryStrategy;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceRemediationRetryHelper
{
    @Autowired
    private TimeService timeService;

    @Autowired
    private SystemUserService systemUserService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public void updateRetryProperties(ComplianceException exception, List<Integer> retryIntervals)
    {
        // Exceptions without a rule, or whose rule is not auto-remediable, is disabled or has no
        // retry strategy or NO_RETRY, are left untouched.
        if (shouldNotUpdateProperties(exception))
        {
            return;
        }

        ComplianceRule rule = exception.getRule();
        ComplianceRetryStrategy ruleRetryStrategy = rule.getRetryStrategy();
        // The exception's failure details must not be null here. A strategy mismatch replaces them
        // with fresh details whose index is null, which restarts from index 0.
        if (exception.getFailureDetails().getRetryStrategy() != ruleRetryStrategy)
        {
            exception.setFailureDetails(new ComplianceExceptionRetryDetails().setRetryStrategy(ruleRetryStrategy));
        }

        ComplianceExceptionRetryDetails retryDetails = exception.getFailureDetails();
        Integer currentRetryIndex = getCurrentRetryIndex(exception);

        // The index only advances when the activity was created by the system user, and it is
        // capped at the last position. For intervals [5, 15, 60], index 1 becomes 2 and index 2
        // stays at 2.
        if (exception.getActivity() != null
                && systemUserService.readSystemUser().equals(exception.getActivity().getCreateUser()))
        {
            // update the next retry index
            Integer nextRetryIndex = (currentRetryIndex >= retryIntervals.size() - 1) ? retryIntervals.size() - 1 : currentRetryIndex + 1;
            retryDetails.setRetryIntervalIndex(nextRetryIndex);
        }

        // The interval uses the index read before advancing. Index 0 with intervals [5, 15, 60]
        // schedules the attempt 5 minutes from now while storing index 1.
        int interval = getCurrentInterval(retryIntervals, currentRetryIndex);
        Date nextAttemptDate = DateUtils.addMinutes(timeService.readCurrentDate(), interval);
        retryDetails.setNextAttemptDate(nextAttemptDate);
        // The flag is set together with the date so that the finder that skips pending exceptions
        // ignores this one until it is handled.
        retryDetails.setPendingRemediation(true);

        if (logger.isDebugEnabled())
        {
            logger.debug("Updated retry properties on ComplianceException (Rule: {}, Endpoint {}). " + "NextAttempt: {} ", new Object[] {
                    exception.getRuleDisplay(), exception.getEndpointDisplay(), nextAttemptDate });
        }

    }

    private boolean shouldNotUpdateProperties(ComplianceException exception)
    {
        ComplianceRule rule = exception.getRule();
        return rule == null || !rule.isAutoRemediable() || !rule.isEnabled() || rule.getRetryStrategy() == null
                || rule.getRetryStrategy() == ComplianceRetryStrategy.NO_RETRY;
    }

    private int getCurrentInterval(List<Integer> retryIntervals, int currentRetryIndex)
    {
        int length = retryIntervals.size();
        // An index past the end uses the last interval. The list must be non-empty, because
        // get(length - 1) fails on an empty list.
        return currentRetryIndex >= length ? retryIntervals.get(length - 1) : retryIntervals.get(currentRetryIndex);
    }

    private Integer getCurrentRetryIndex(ComplianceException exception)
    {
        // A null stored index, as after a reset, counts as 0.
        Integer retryIntervalIndex = exception.getFailureDetails().getRetryIntervalIndex();
        if (retryIntervalIndex == null)
        {
            retryIntervalIndex = 0;
        }
        return retryIntervalIndex;
    }

}
