/*
 * Holds readiness settings: an on/off switch, an exemption flag, a subscription check with its
 * list of exceptions, two delay values split into ready and not-ready, a report limit and a script
 * timeout. Every field is a nullable wrapper or list, so null means not supplied, which is
 * distinct from false or 0. No defaults are applied here, and setters return this for chaining.
 */
package com.branovia.pg.endpointreadiness.dtos;

import java.util.List;

public class ReadinessSettingsDto {

    private Boolean enabled;

    private Boolean repoNotMatchExemption;

    private Boolean checkRhSubscription;
    /**
     * The field name starts with a capital letter. The setter's lowercase parameter differs from
     * it only by case, which is why the assignment there needs no this. prefix.
     */
    private List<String> RhSubscriptionExceptions;

    private Integer readinessCheckDelayReadyMin;
    private Integer readinessCheckDelayNotReadyMin;

    private Integer wsusLastReportNotLaterMin;

    private Integer readinessScriptTimeoutMin;

    public Boolean getEnabled() {
        return enabled;
    }

    public ReadinessSettingsDto setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Boolean getRepoNotMatchExemption() {
        return repoNotMatchExemption;
    }

    public ReadinessSettingsDto setRepoNotMatchExemption(Boolean repoNotMatchExemption) {
        this.repoNotMatchExemption = repoNotMatchExemption;
        return this;
    }

    public Boolean getCheckRhSubscription() {
        return checkRhSubscription;
    }

    public ReadinessSettingsDto setCheckRhSubscription(Boolean checkRhSubscription) {
        this.checkRhSubscription = checkRhSubscription;
        return this;
    }

    public List<String> getRhSubscriptionExceptions() {
        return RhSubscriptionExceptions;
    }

    /**
     * Stores the caller's list reference itself, not a copy, so later changes to that list show
     * through getRhSubscriptionExceptions.
     */
    public ReadinessSettingsDto setRhSubscriptionExceptions(List<String> rhSubscriptionExceptions) {
        RhSubscriptionExceptions = rhSubscriptionExceptions;
        return this;
    }

    public Integer getReadinessCheckDelayReadyMin() {
        return readinessCheckDelayReadyMin;
    }

    public ReadinessSettingsDto setReadinessCheckDelayReadyMin(Integer readinessCheckDelayReadyMin) {
        this.readinessCheckDelayReadyMin = readinessCheckDelayReadyMin;
        return this;
    }

    public Integer getReadinessCheckDelayNotReadyMin() {
        return readinessCheckDelayNotReadyMin;
    }

    public ReadinessSettingsDto setReadinessCheckDelayNotReadyMin(Integer readinessCheckDelayNotReadyMin) {
        this.readinessCheckDelayNotReadyMin = readinessCheckDelayNotReadyMin;
        return this;
    }

    public Integer getWsusLastReportNotLaterMin() {
        return wsusLastReportNotLaterMin;
    }

    public ReadinessSettingsDto setWsusLastReportNotLaterMin(Integer wsusLastReportNotLaterMin) {
        this.wsusLastReportNotLaterMin = wsusLastReportNotLaterMin;
        return this;
    }

    public Integer getReadinessScriptTimeoutMin() {
        return readinessScriptTimeoutMin;
    }

    /**
     * The parameter name drops the Min suffix, but the value lands in readinessScriptTimeoutMin
     * unchanged.
     */
    public ReadinessSettingsDto setReadinessScriptTimeoutMin(Integer readinessScriptTimeout) {
        this.readinessScriptTimeoutMin = readinessScriptTimeout;
        return this;
    }
}
