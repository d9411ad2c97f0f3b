/*
 * Exposes the common settings over REST at one path. A GET returns the current settings and a POST
 * applies the posted ones; both hand the work straight to CommonSettingsService, and this class
 * holds no state of its own.
 */
package com.branovia.management.settings.services;

import com.branovia.management.settings.dtos.CommonSettingsDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/common-settings")
public final class CommonSettingsController {

	@Autowired
	private CommonSettingsService commonSettingsService;

	// ------------ REST Services
	@RequestMapping(method = RequestMethod.GET)
	public CommonSettingsDto readSettings() {
		return commonSettingsService.readSettings();
	}

	@RequestMapping(method = RequestMethod.POST)
	public CommonSettingsDto createUpdateSettings(@RequestBody CommonSettingsDto repoSettings) {
		// CommonSettingsServiceImpl returns the request body itself here, not a fresh read of what
		// was stored.
		return commonSettingsService.createOrUpdateSettings(repoSettings);
	}
}
