/*
 * Declares one read operation that supplies the application settings.
 */
package com.branovia.management.settings.services;

import com.branovia.management.settings.dtos.AppSettingsDto;

public interface AppSettingsService {
    AppSettingsDto getAppSettings();
}
