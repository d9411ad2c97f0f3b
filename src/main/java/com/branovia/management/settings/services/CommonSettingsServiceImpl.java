/*
 * Reads and writes the common settings, resolving each property per logged-in user and falling
 * back to a row with no user. Every read goes through getSproperty, which scans all SProperty rows
 * under a key from SettingsService. Writes reuse that lookup to decide whether to create a new row
 * or change the found one. Each real change is written to the audit log together with the current
 * user.
 */
package com.branovia.management.settings.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.settings.dtos.CommonSettingsDto;
import com.branovia.management.settings.dtos.PropertyDto;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class CommonSettingsServiceImpl implements CommonSettingsService {

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private LogService logService;

	@Autowired
	private AuthorizationService authorizationService;

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public CommonSettingsDto readSettings() {
		// Raw stored string, since convert is false, or null when neither a user row nor a global
		// row exists; in that case the DTO reports "true".
		Object useRequestedCompliance = getProperty(Properties.USE_REQUESTED_COMPLIANCE, false);

		return new CommonSettingsDto().addProperty(
				new PropertyDto().setName(Properties.USE_REQUESTED_COMPLIANCE).setValue(
						useRequestedCompliance == null ? "true" : (String) useRequestedCompliance));
	}

	@Override
	@PermitAll
	@Transactional
	public CommonSettingsDto createOrUpdateSettings(CommonSettingsDto settings) {
		boolean changed = false;
		for (PropertyDto prp : settings.getProperties()) {
			boolean propertyChanged = updateProperty(prp.getName(), prp.getValue());
			changed = propertyChanged || changed;
			if (propertyChanged) {
				// Only real changes are audited; the message gets the key's display name and the
				// value as it was sent.
				logService.log(
						LogLevel.AUDIT,
						Messages.message("settings.common.property.changed",
								new String[] { prp.getName().getKey().getDisplayName(), prp.getValue() }), null,
						authorizationService.readLoggedInUser());
			}
		}
		return settings;
	}

	@Override
	@PermitAll
	@Transactional
	public Object getProperty(Properties prp, boolean convert) {
		SProperty foundProperty = getSproperty(prp);
		// Null when nothing is stored; with convert true, Properties.toType turns the stored
		// string into the property's type, otherwise the raw string is returned.
		return foundProperty == null ? null : convert ? prp.toType(foundProperty.getValue()) : foundProperty.getValue();

	}

	// Prefers the logged-in user's own property, falling back to the global one
	private SProperty getSproperty(Properties prp) {
		SProperty foundProperty = null;
		AppUser user = authorizationService.readLoggedInUser();
		for (SProperty property : settingsService.getPropertiesByKey(prp.getKey())) {
			AppUser propertyUser = property.getUser();
			// A row owned by the current user wins at once; a row with no user is kept as a
			// fallback while the scan goes on, and rows of other users are ignored. If several
			// user-less rows exist, the last one seen is returned. With no user logged in, the
			// first user-less row already matches here.
			if (Objects.equals(user, propertyUser)) {
				foundProperty = property;
				break;
			}
			else if (propertyUser == null) {
				foundProperty = property;
			}
		}
		return foundProperty;
	}

	private boolean updateProperty(Properties key, Object value) {
		boolean changed = false;
		SProperty property = getSproperty(key);
		String stringValue = String.valueOf(value);
		// A new row is made when none exists, or when a per-user property only has the global row,
		// so the global value stays untouched and the user gets a copy of their own.
		if (property == null || key.isUserProperty() && property.getUser() == null) {
			SProperty newProperty = settingsService.create(key.getKey(), stringValue);
			if (key.isUserProperty()) {
				// The owner is set on the entity returned by create, after the save call.
				newProperty.setUser(authorizationService.readLoggedInUser());
			}
			changed = true;
		}
		else {
			// Compares text, so a null value becomes "null" through String.valueOf and is stored
			// as that text.
			if (!Objects.equals(property.getValue(), stringValue)) {
				property.setValue(stringValue);
				changed = true;
			}
		}
		return changed;
	}

	private List<String> getPropertyAsList(Properties key) {
		// Takes the first row for the key through the cached lookup and splits it on commas, so
		// "a,b" gives [a, b] and an empty string gives an empty list.
		String value = settingsService.getPropertyByKey(key.getKey()).getValue();
		if (value.isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(value.split(","));
	}

}
