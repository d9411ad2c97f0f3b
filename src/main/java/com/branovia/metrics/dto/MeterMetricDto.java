/*
 * Plain holder for a meter's snapshot: an event count plus the mean and one-, five- and
 * fifteen-minute rates, set and read through accessors with no checks or conversion.
 */
package com.branovia.metrics.dto;

public class MeterMetricDto implements MetricDto {
    private double oneMinuteRate;
    private double fiveMinuteRate;
    private double fifteenMinuteRate;
    private double meanRate;
    /**
     * The count is a long while the rates are doubles; nothing here ties the count to the rates.
     */
    private long count;

    public double getFiveMinuteRate() {
        return fiveMinuteRate;
    }

    public double getFifteenMinuteRate() {
        return fifteenMinuteRate;
    }

    public double getMeanRate() {
        return meanRate;
    }

    public long getCount() {
        return count;
    }

    public double getOneMinuteRate() {
        return oneMinuteRate;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setMeanRate(double meanRate) {
        this.meanRate = meanRate;
    }

    public void setFifteenMinuteRate(double fifteenMinuteRate) {
        this.fifteenMinuteRate = fifteenMinuteRate;
    }

    public void setFiveMinuteRate(double fiveMinuteRate) {
        this.fiveMinuteRate = fiveMinuteRate;
    }

    public void setOneMinuteRate(double oneMinuteRate) {
        this.oneMinuteRate = oneMinuteRate;
    }
}
