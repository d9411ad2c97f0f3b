/*
 * Serves a GET request for installation statistics: it reads per-tool statistic records from the
 * virtual installation service, converts them to a DTO and returns that DTO with status 200.
 */
package com.branovia.core.installations.controllers;

import com.branovia.core.installations.entities.InstallationStatisticsBo;
import com.branovia.core.installations.entities.InstallationsStatisticsDto;
import com.branovia.core.installations.services.VirtualInstallationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/installations")
public final class InstallationController {

    @Autowired
    private VirtualInstallationService virtualInstallationService;
    @Autowired
    private InstallationStatisticsConverter installationStatisticsConverter;

    @RequestMapping(value = "statistics", method = RequestMethod.GET)
    public ResponseEntity<InstallationsStatisticsDto> getStatistics() {
        // Only the virtual installation service is queried here, so native installations do not
        // show up in these figures.
        List<InstallationStatisticsBo> installationStatisticsBos = virtualInstallationService.readStatistics();
        InstallationsStatisticsDto result = installationStatisticsConverter.convert(installationStatisticsBos);
        // The status is always 200, and even an empty list of records produces a DTO with an empty
        // tool list.
        return new ResponseEntity<>(result, HttpStatus.OK);
    }
}
