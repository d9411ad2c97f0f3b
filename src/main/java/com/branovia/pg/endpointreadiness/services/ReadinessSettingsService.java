/*
 * Declares the settings service for patching readiness. It covers create, read, update and delete
 * for repository settings, lookup of those settings by OS and IP addresses, reading and saving the
 * whole settings DTO, and lookup of single properties. Each Properties constant pairs a
 * SettingsKeys key with a converter that turns the stored string into a typed value.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.model.shared.SettingsKeys;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.dtos.ReadinessSettingsDto;
import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;

import java.util.List;
import java.util.function.Function;

public interface ReadinessSettingsService {
	enum Properties {
		ENABLED(SettingsKeys.patchingReadinessEnabled, toBoolean),
		CHECK_SUBSCRIPTION(SettingsKeys.checkSubscription, toBoolean),
		REPO_NOT_MATCH_EXEMPTION(SettingsKeys.repoNotMatchExemption, toBoolean),
		CHECK_DELAY_READY_MIN (SettingsKeys.readinessCheckDelayReadyMin, toInteger),
		CHECK_DELAY_NOT_READY_MIN (SettingsKeys.readinessCheckDelayNotReadyMin, toInteger),
		SCRIPT_TIMEOUT_MIN(SettingsKeys.readinessScriptTimeoutMin, toInteger),
		WSUS_COMMUNICATION_DELAY_CRITERIA_MIN (SettingsKeys.wsusCommunicationDelayCriteriaMin, toInteger),
		/**
		 * A null converter makes toType return the raw string unchanged.
		 */
		SUBSCRIPTION_EXCEPTIONS(SettingsKeys.subscriptionExceptions, null);

		private final SettingsKeys key;
		private Function<String, Object> converter;

		Properties(SettingsKeys key, Function<String, Object> converter) {
			this.key = key;
			this.converter = converter;
		}

		SettingsKeys getKey() {
			return key;
		}

		/**
		 * For example, "15" becomes Integer 15 for CHECK_DELAY_READY_MIN, and a non-numeric string
		 * throws NumberFormatException from Integer.valueOf.
		 */
		Object toType(String strVal){
			if (converter == null){
				return strVal;
			}
			return converter.apply(strVal);
		}
	}

	/**
	 * Interface fields are implicitly public static final, so the enum constants above can use
	 * these shared converters. Boolean.valueOf yields true only for "true" in any case, so any
	 * other text, null included, gives false.
	 */
	Function<String, Object> toBoolean = strVal -> Boolean.valueOf(strVal);
	Function<String, Object> toInteger = strVal -> Integer.valueOf(strVal);

	/**
	 * Matches repository settings on both an OS name and a list of IP addresses.
	 */
	public List<EndpointRdySettingsRepo> readRepoSettingsByOsAndIp(OsName os, List<String> ipAddresses);
	public List<EndpointRdySettingsRepo> readAllRepoSettings();
	public EndpointRdySettingsRepo readRepoSettingsById(Long id);
	public EndpointRdySettingsRepo saveRepoSettings(EndpointRdySettingsRepo repoSettings);
	public EndpointRdySettingsRepo updateRepoSettings(Long id, EndpointRdySettingsRepo repoSettings);
	public void deleteRepoSettings(Long id);

	ReadinessSettingsDto readSettings();

	public ReadinessSettingsDto createOrUpdateSettings(ReadinessSettingsDto settingsDto);

	Object getProperty(Properties property);
	String getPropertyAsString(Properties property);
}
