/*
 * Wraps a map from settings keys to stored text and converts values each time they are read. Raw
 * getters return the text as stored. Other getters parse it as a boolean, an integer or a
 * comma-separated list of integers. createFromMap fills the map and fixes the three server-decided
 * values, and nothing in the class changes them afterwards.
 */
package com.branovia.model.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the system settings: the stored value (as text) of each settings key, plus what the
 * server itself decides (restart script present, license type, agent package delete allowed).
 */
public class SystemSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds at most one text per key, and null is never stored, so a missing entry and an unset
     * setting look the same to every getter.
     */
    private final Map<SettingsKeys, String> values = new EnumMap<>(SettingsKeys.class);
    private boolean serverRestartAvailable;
    private LicenseType licenseType;
    private boolean agentPackageDeleteEnabled;

    public static SystemSettings createFromMap(Map<SettingsKeys, String> map, boolean serverRestartAvailable,
                                               LicenseType licenseType, boolean agentPackageDeleteEnabled) {
        SystemSettings settings = new SystemSettings();
        // A null map gives empty settings. Entries with a null key or value are dropped, which
        // also keeps EnumMap.put from throwing on a null key; for example, {mailEnabled=null}
        // leaves mailEnabled unset.
        if (map != null) {
            map.forEach((key, value) -> {
                if (key != null && value != null) {
                    settings.values.put(key, value);
                }
            });
        }
        settings.serverRestartAvailable = serverRestartAvailable;
        settings.licenseType = licenseType;
        settings.agentPackageDeleteEnabled = agentPackageDeleteEnabled;
        return settings;
    }

    public String get(SettingsKeys key) {
        return values.get(key);
    }

    private Boolean getBoolean(SettingsKeys key) {
        String value = values.get(key);
        // Trims before parsing. Boolean.valueOf gives true only for "true" in any letter case, so
        // " TRUE " gives true, "yes" gives false, and an absent key gives null.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /**
     * An unset flag counts as off.
     */
    private boolean isOn(SettingsKeys key) {
        return Boolean.TRUE.equals(getBoolean(key));
    }

    private Integer getInteger(SettingsKeys key) {
        String value = values.get(key);
        // Blank or missing text gives null. Other text that is not a whole number, such as "25a",
        // makes Integer.valueOf throw NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    /**
     * A comma separated list of numbers, e.g. "60,120,180" gives [60, 120, 180]; blank items are
     * skipped.
     */
    private List<Integer> getIntegerList(SettingsKeys key) {
        List<Integer> result = new ArrayList<>();
        String value = values.get(key);
        // Never returns null: an unset key gives an empty list, and a non-numeric item such as
        // "60,abc" throws NumberFormatException.
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(Integer.valueOf(item.trim()));
                }
            }
        }
        return result;
    }

    public String getCoreServerURL() {
        return values.get(SettingsKeys.coreServerURL);
    }

    /**
     * The return type is boxed, but isOn turns an unset value into false, so this never returns
     * null; the same holds for getMailEnabled and getMailLogEnabled.
     */
    public Boolean getRestoreStandaloneAgent() {
        return isOn(SettingsKeys.restoreStandaloneAgent);
    }

    public Boolean getFollowLdapReferrals() {
        // Unlike the getters built on isOn, this keeps null for an unset value, so callers can
        // tell unset from false; the mail SSL getters behave the same way.
        return getBoolean(SettingsKeys.followLdapReferrals);
    }

    public List<Integer> getRetryStrategyModerate() {
        return getIntegerList(SettingsKeys.retryStrategyModerate);
    }

    public List<Integer> getRetryStrategyAggressive() {
        return getIntegerList(SettingsKeys.retryStrategyAggressive);
    }

    public boolean shouldCreateExceptionsForPlatformMismatch() {
        return isOn(SettingsKeys.createExceptionsForPlatformMismatch);
    }

    public boolean isEnablePolicyAutomaticRemediation() {
        return isOn(SettingsKeys.isPolicyAutomaticRemediationEnabled);
    }

    public Boolean getMailEnabled() {
        return isOn(SettingsKeys.mailEnabled);
    }

    public Boolean getMailLogEnabled() {
        return isOn(SettingsKeys.mailLogEnabled);
    }

    public String getRawLogEmailsList() {
        return values.get(SettingsKeys.mailLogEmail);
    }

    public String getMailSmtpHost() {
        return values.get(SettingsKeys.mailSmtpHost);
    }

    /**
     * Goes through getInteger, so an unset or blank port gives null and a non-numeric stored port
     * throws.
     */
    public Integer getMailSmtpPort() {
        return getInteger(SettingsKeys.mailSmtpPort);
    }

    public Boolean getMailUseSsl() {
        return getBoolean(SettingsKeys.mailUseSsl);
    }

    public Boolean getMailSslCertificateCheck() {
        return getBoolean(SettingsKeys.mailSslCertificateCheck);
    }

    public String getMailDomainName() {
        return values.get(SettingsKeys.mailDomainName);
    }

    public String getMailUsername() {
        return values.get(SettingsKeys.mailUsername);
    }

    /**
     * As stored, i.e. encrypted.
     */
    public String getMailPassword() {
        return values.get(SettingsKeys.mailPassword);
    }

    public boolean getMailAttachmentEncryptEnabled() {
        return isOn(SettingsKeys.mailAttachmentEncryptEnabled);
    }

    /**
     * As stored, i.e. encrypted.
     */
    public String getZipEncryptionPassword() {
        return values.get(SettingsKeys.zipEncryptionPassword);
    }

    public boolean isServerRestartAvailable() {
        return serverRestartAvailable;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isAgentPackageDeleteEnabled() {
        return agentPackageDeleteEnabled;
    }
}
