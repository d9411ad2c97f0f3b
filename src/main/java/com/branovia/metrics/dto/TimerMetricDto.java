/*
 * Adds a timer's distribution figures to the rates and count inherited from MeterMetricDto; each
 * figure is a plain double with a getter and setter, and no unit conversion happens here.
 */
package com.branovia.metrics.dto;

/**
 * Holds a timer's rates and count, as a meter does, and its snapshot values in milliseconds.
 */
public class TimerMetricDto extends MeterMetricDto {
    private double min;
    private double max;
    private double mean;
    private double stdDev;
    private double median;
    /**
     * Its accessors are get75thPercentile and set75thPercentile. Because the part after get starts
     * with a digit, bean introspection names the property 75thPercentile, not p75thPercentile, and
     * the same holds for the 95th; e.g. the JSON key is 75thPercentile.
     */
    private double p75thPercentile;
    private double p95thPercentile;

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

    public double getMedian() {
        return median;
    }

    public void setMedian(double median) {
        this.median = median;
    }

    public double get75thPercentile() {
        return p75thPercentile;
    }

    public void set75thPercentile(double p75thPercentile) {
        this.p75thPercentile = p75thPercentile;
    }

    public double get95thPercentile() {
        return p95thPercentile;
    }

    public void set95thPercentile(double p95thPercentile) {
        this.p95thPercentile = p95thPercentile;
    }
}
