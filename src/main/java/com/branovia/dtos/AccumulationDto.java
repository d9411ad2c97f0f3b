/*
 * Pairs a tick with a total; each setter returns this so calls chain.
 */
package com.branovia.dtos;

public class AccumulationDto {
    private Long tick;
    private Long total;

    /**
     * Unboxes the Long field, so call setTick first or this throws NullPointerException.
     */
    public long getTick() {
        return tick;
    }

    public AccumulationDto setTick(long tick) {
        this.tick = tick;
        return this;
    }

    public Long getTotal() {
        return total;
    }

    public AccumulationDto setTotal(long total) {
        this.total = total;
        return this;
    }

}
