/*
 * Mutable holder of bulk run settings whose setters return the same instance for chaining. No
 * values are validated. Unset fields keep Java defaults of zero, false or null, except
 * maxIterations.
 */
package com.branovia.bulkrun.services;

public class BulkRunConfiguration {
    private int maxToRun;
    private int runFailedAfterMins;
    private boolean enablePeriodicalRun;
    /**
     * Fractional hours are allowed, for example 1.5.
     */
    private float periodicalRunDelayHours;
    /**
     * Null until setType is called.
     */
    private BulkRunType type;
    /**
     * Starts at 10 rather than zero, so a configuration built without setMaxIterations still
     * returns 10 from getMaxIterations.
     */
    private int maxIterations = 10;

    public int getMaxToRun() {
        return maxToRun;
    }

    public BulkRunConfiguration setMaxToRun(int maxToRun) {
        this.maxToRun = maxToRun;
        return this;
    }

    public int getRunFailedAfterMins() {
        return runFailedAfterMins;
    }

    public BulkRunConfiguration setRunFailedAfterMins(int runFailedAfterMins) {
        this.runFailedAfterMins = runFailedAfterMins;
        return this;
    }

    public boolean isEnablePeriodicalRun() {
        return enablePeriodicalRun;
    }

    public BulkRunConfiguration setEnablePeriodicalRun(boolean enablePeriodicalRun) {
        this.enablePeriodicalRun = enablePeriodicalRun;
        return this;
    }

    public float getPeriodicalRunDelayHours() {
        return periodicalRunDelayHours;
    }

    public BulkRunConfiguration setPeriodicalRunDelayHours(float periodicalRunDelayHours) {
        this.periodicalRunDelayHours = periodicalRunDelayHours;
        return this;
    }

    public BulkRunType getType() {
        return type;
    }

    public BulkRunConfiguration setType(BulkRunType type) {
        this.type = type;
        return this;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public BulkRunConfiguration setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
        return this;
    }
}
