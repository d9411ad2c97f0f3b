/*
 * Declares the shared settings API and a catalogue of known properties. Each property ties a
 * SettingsKeys entry to a per-user flag and to a converter that turns the stored string into a
 * typed value.
 */
package com.branovia.management.settings.services;

import com.branovia.management.settings.dtos.CommonSettingsDto;
import com.branovia.model.shared.SettingsKeys;

import java.util.function.Function;

public interface CommonSettingsService {

    enum Properties {
        // General
        USE_REQUESTED_COMPLIANCE(SettingsKeys.useRequestedCompliance, true, toBoolean);

        private final SettingsKeys key;

        private final boolean userProperty;

        private Function<String, Object> converter;

        Properties(SettingsKeys key, boolean userProperty, Function<String, Object> converter) {
            this.key = key;
            this.userProperty = userProperty;
            this.converter = converter;
        }

        SettingsKeys getKey() {
            return key;
        }

        boolean isUserProperty() {
            return userProperty;
        }

        /**
         * With no converter, the raw string is returned unchanged.
         */
        Object toType(final String value) {
            if(converter == null) return value;
            return converter.apply(value);
        }
    }

    /**
     * Boolean.valueOf returns true only for "true" in any case, so "yes" or null gives false.
     */
    Function<String, Object> toBoolean = v -> Boolean.valueOf(v);
    /**
     * Integer.valueOf throws NumberFormatException on text such as "1.5".
     */
    Function<String, Object> toInteger = v -> Integer.valueOf(v);

    CommonSettingsDto readSettings();
    CommonSettingsDto createOrUpdateSettings(final CommonSettingsDto settings);
    Object getProperty(final Properties property, boolean userProperty);
}
