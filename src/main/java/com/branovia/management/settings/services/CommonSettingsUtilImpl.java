/*
 * Resolves which compliance type to use. An explicit choice is only lowercased; without one, the
 * USE_REQUESTED_COMPLIANCE setting picks "requested" or "overall".
 */
package com.branovia.management.settings.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonSettingsUtilImpl implements CommonSettingsUtil {

	@Autowired
	private CommonSettingsService settingsService;

	public String getPreferredComplianceType(String preferred) {
		if (preferred == null) {
			Boolean useRequestedCompliance = (Boolean) settingsService.getProperty(
					CommonSettingsService.Properties.USE_REQUESTED_COMPLIANCE, true);
			// A missing setting counts as true, so "requested" is the default.
			preferred = useRequestedCompliance == null ? "requested" : useRequestedCompliance.booleanValue() ? "requested"
					: "overall";
		}
		else {
			preferred = preferred.toLowerCase();
		}
		return preferred;
	}
}
