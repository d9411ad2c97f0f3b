/*
 * Runs a fixed sequence of maintenance steps on the exception service. The retry interval lists
 * are read from system settings once and handed to the two retry-related steps, so both steps see
 * the same values within one run.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.SystemSettings;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceExceptionHelperImpl implements ComplianceExceptionHelper
{
    @Autowired
    private ComplianceExceptionService exceptionService;

    @Autowired
    private SettingsService settingsService;

    @Override
    public void updateObsoleteStatus()
    {
        SystemSettings sProperties = settingsService.getSProperties();

        List<Integer> moderateRetryIntervals = sProperties.getRetryStrategyModerate();
        List<Integer> aggressiveRetryIntervals = sProperties.getRetryStrategyAggressive();

        // The steps run in this fixed order. An exception thrown by one propagates and skips the
        // ones after it.
        exceptionService.handleRuleDeleted();
        exceptionService.handleRuleDisabled();
        exceptionService.handleEndpointDeleted();
        exceptionService.handleRemediationFailed(moderateRetryIntervals, aggressiveRetryIntervals);
        exceptionService.handleRetryStrategyChange(moderateRetryIntervals, aggressiveRetryIntervals);
        exceptionService.handleSchedulerChange();
    }

}
