/*
 * Declares operations on stored SProperty rows: creating them, looking them up by key, updating
 * them, and creating the built-in settings.
 */
package com.branovia.management.settings.services;

import com.branovia.management.settings.entities.SProperty;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;

import java.util.List;

public interface SettingsService {

	SProperty create(SettingsKeys key, String value);

	SystemSettings getSProperties();

	String getDefaultPropertyValue(SettingsKeys key);

	/**
	 * Returns one property, while getPropertiesByKey below returns every row stored for the same
	 * key.
	 */
	SProperty getPropertyByKey(SettingsKeys key);

	List<SProperty> getPropertiesByKey(SettingsKeys key);

	void createOutOfTheBoxSettingsIfNotExist();

	void setCoreServerUrl();

	SProperty update(SProperty property);
}
