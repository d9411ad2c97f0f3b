/*
 * Holds optional throttling values for an installation command as a mutable object whose setters
 * mostly return this for chaining. Each numeric value is a boxed Integer that stays null until
 * set. A separate boolean flag records whether the aggregate CPU and memory values are chosen.
 * Equality and hashing cover all six fields, so two instances match only when every value and the
 * flag agree.
 */
package com.branovia.es.vlink;

import java.util.Objects;

/**
 * A POJO for holding throttling params used in the installation command
 */
public class InstallationThrottlingParams {

    /**
     * Fields stay null until their setter is called. The converter omits any option whose field is
     * null.
     */
    private Integer serverBusyThreshold;
    private Integer engageTimeSeconds;
    private Integer disengageTimeSeconds;
    private Integer aggregateCpuPercent;
    private Integer aggregateMemoryMb;
    /**
     * Defaults to false and, unlike the Integer fields, is never null.
     */
    private boolean isAggregateParamsSelected;

    /**
     * Returns null until the setter is called, so assigning the result straight to an int unboxes
     * it and throws NullPointerException in that case.
     */
    public Integer getAggregateCpuPercent() {
        return aggregateCpuPercent;
    }

    /**
     * The setters take int, so once a field is set it can no longer go back to null.
     */
    public InstallationThrottlingParams setAggregateCpuPercent(int aggregateCpuPercent) {
        this.aggregateCpuPercent = aggregateCpuPercent;
        return this;
    }

    public Integer getAggregateMemoryMb() {
        return aggregateMemoryMb;
    }

    public InstallationThrottlingParams setAggregateMemoryMb(int aggregateMemoryMb) {
        this.aggregateMemoryMb = aggregateMemoryMb;
        return this;
    }

    public Integer getServerBusyThreshold() {
        return serverBusyThreshold;
    }

    public InstallationThrottlingParams setServerBusyThreshold(int serverBusyThreshold) {
        this.serverBusyThreshold = serverBusyThreshold;
        return this;
    }

    public Integer getEngageTimeSeconds() {
        return engageTimeSeconds;
    }

    public InstallationThrottlingParams setEngageTimeSeconds(int engageTimeSeconds) {
        this.engageTimeSeconds = engageTimeSeconds;
        return this;
    }

    public Integer getDisengageTimeSeconds() {
        return disengageTimeSeconds;
    }

    public InstallationThrottlingParams setDisengageTimeSeconds(int disengageTimeSeconds) {
        this.disengageTimeSeconds = disengageTimeSeconds;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without a separate
        // check.
        if (!(o instanceof InstallationThrottlingParams)) {
            return false;
        }
        InstallationThrottlingParams that = (InstallationThrottlingParams) o;
        // Objects.equals treats two null fields as equal, so two freshly built instances compare
        // equal.
        return Objects.equals(serverBusyThreshold, that.serverBusyThreshold) &&
                Objects.equals(engageTimeSeconds, that.engageTimeSeconds) &&
                Objects.equals(disengageTimeSeconds, that.disengageTimeSeconds) &&
                Objects.equals(aggregateCpuPercent, that.aggregateCpuPercent) &&
                Objects.equals(aggregateMemoryMb, that.aggregateMemoryMb) &&
                isAggregateParamsSelected == that.isAggregateParamsSelected;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances give equal hash
        // codes.
        return Objects.hash(serverBusyThreshold, engageTimeSeconds, disengageTimeSeconds,
                aggregateCpuPercent, aggregateMemoryMb, isAggregateParamsSelected);
    }

    @Override
    public String toString() {
        // Prints only the three non-aggregate values, with unset ones shown as null; the CPU,
        // memory and flag values do not appear.
        return "InstallationThrottlingParams{" +
                "serverBusyThreshold=" + serverBusyThreshold +
                ", engageTimeSeconds=" + engageTimeSeconds +
                ", disengageTimeSeconds=" + disengageTimeSeconds +
                '}';
    }

    public boolean isAggregateParamsSelected() {
        return isAggregateParamsSelected;
    }

    /**
     * This setter returns void, unlike the others, so it cannot be chained.
     */
    public void setAggregateParamsSelected(boolean aggregateParamsSelected) {
        isAggregateParamsSelected = aggregateParamsSelected;
    }
}
