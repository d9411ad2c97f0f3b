/*
 * Carries application settings as a mutable bean: a product type, an app version string, several
 * boolean feature flags and an optional SLA day count. Fields start at Java defaults, so the flags
 * read false and the rest read null until set.
 */
package com.branovia.management.settings.dtos;

import java.util.Objects;

public class AppSettingsDto {
    private String productType;
    private boolean oneLinerOsRecognitionEnabled;
    private String appVersion;
    private boolean useItsmTemplate;
    private boolean allowedUnmanagedTask;
    private boolean nexposeEnable;
    private boolean logEmailsExist;
    /**
     * Boxed, unlike the flags, so it can stay null when no day count has been set.
     */
    private Integer slaEndPeriodDays;

    public boolean isAllowedUnmanagedTask() {
        return allowedUnmanagedTask;
    }

    public void setAllowedUnmanagedTask(boolean allowedUnmanagedTask) {
        this.allowedUnmanagedTask = allowedUnmanagedTask;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public boolean getOneLinerOsRecognitionEnabled() {
        return oneLinerOsRecognitionEnabled;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setOneLinerOsRecognitionEnabled(Boolean oneLinerOsRecognitionEnabled) {
        this.oneLinerOsRecognitionEnabled = oneLinerOsRecognitionEnabled;
    }

    /**
     * Returns this so the setter can be chained with further calls on the same instance.
     */
    public AppSettingsDto setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isUseItsmTemplate() {
        return useItsmTemplate;
    }

    public void setUseItsmTemplate(boolean useItsmTemplate) {
        this.useItsmTemplate = useItsmTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppSettingsDto that = (AppSettingsDto) o;
        // Equality looks only at productType, oneLinerOsRecognitionEnabled and appVersion, so
        // objects that differ only in other flags or the SLA day count compare equal.
        return oneLinerOsRecognitionEnabled == that.oneLinerOsRecognitionEnabled
                && Objects.equals(productType, that.productType)
                && Objects.equals(appVersion, that.appVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hash(productType, oneLinerOsRecognitionEnabled, appVersion);
    }

    public boolean isNexposeEnable() {
        return nexposeEnable;
    }

    public void setNexposeEnable(boolean nexposeEnable) {
        this.nexposeEnable = nexposeEnable;
    }

    public boolean isLogEmailsExist() {
        return logEmailsExist;
    }

    public void setLogEmailsExist(boolean logEmailsExist) {
        this.logEmailsExist = logEmailsExist;
    }

    public Integer getSlaEndPeriodDays() {
        return slaEndPeriodDays;
    }

    public void setSlaEndPeriodDays(Integer slaEndPeriodDays) {
        this.slaEndPeriodDays = slaEndPeriodDays;
    }
}
