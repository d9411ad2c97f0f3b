/*
 * Describes a trend window: a start time, an interval in milliseconds, and how many points to
 * return.
 */
package com.branovia.rest.dtos;

public class TrendRequestDto {

    private long startTime;
    private long intervalMs;
    /**
     * Point count when none is set is 20; the start time and interval default to zero.
     */
    private int size = 20;

    public long getStartTime() {
        return startTime;
    }

    public TrendRequestDto setStartTime(final long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public TrendRequestDto setIntervalMs(final long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public int getSize() {
        return size;
    }

    public TrendRequestDto setSize(final int size) {
        this.size = size;
        return this;
    }
}
