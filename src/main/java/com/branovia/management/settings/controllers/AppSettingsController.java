/*
 * Exposes one read-only JSON endpoint at /experimental/app-settings that hands the whole request
 * to the settings service and wraps the result in a 200 OK response.
 */
package com.branovia.management.settings.controllers;

import com.branovia.management.settings.dtos.AppSettingsDto;
import com.branovia.management.settings.services.AppSettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/app-settings")
public final class AppSettingsController {

    @Autowired
    private AppSettingsService appSettingsService;


    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AppSettingsDto> getAppSettings() {
        final AppSettingsDto appSettings = this.appSettingsService.getAppSettings();
        // The status is fixed at 200; any exception from the service bypasses this line and
        // reaches Spring's own error handling.
        return new ResponseEntity<AppSettingsDto>(appSettings, HttpStatus.OK);
    }

}
