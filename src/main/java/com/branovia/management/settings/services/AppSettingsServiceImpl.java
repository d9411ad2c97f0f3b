/*
 * Builds a fresh settings DTO on each call by copying flags and values from the application
 * properties, the manifest version, the composite ticketing provider and the stored settings.
 * Nothing is cached or shared between calls, so each request reflects the current state of those
 * sources.
 */
package com.branovia.management.settings.services;

import com.branovia.es.server.service.ManifestUtils;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.settings.dtos.AppSettingsDto;
import com.branovia.properties.BranoviaProperties;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AppSettingsServiceImpl implements AppSettingsService {

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private ManifestUtils manifestUtils;

    @Autowired
    private SettingsService settingsService;

    /**
     * The qualifier selects the composite provider, so template support reflects that bean rather
     * than any single ticketing backend.
     */
    @Autowired
    @Qualifier("CompositeTicketingProvider")
    private TicketingProvider ticketingProvider;

    @Override
    @Transactional
    @PermitAll
    public AppSettingsDto getAppSettings() {

        AppSettingsDto dto = new AppSettingsDto();


        dto.setProductType(this.branoviaProperties.getProductType());
        dto.setOneLinerOsRecognitionEnabled(branoviaProperties.getOneLinerOsRecognitionEnabled());
        dto.setAllowedUnmanagedTask(branoviaProperties.getAutomationTaskUnmanagedEnabled());
        dto.setAppVersion(manifestUtils.getAppVersion());
        dto.setUseItsmTemplate(this.ticketingProvider.supportCreateTicketTemplate());
        dto.setNexposeEnable(this.branoviaProperties.getNexposeEnable());
        // Only null counts as absent: an empty raw list still sets the flag to true.
        dto.setLogEmailsExist(this.settingsService.getSProperties().getRawLogEmailsList()!=null);
        dto.setSlaEndPeriodDays(branoviaProperties.getRemediationPlanSlaPeriodDays());

        return dto;
    }
}
