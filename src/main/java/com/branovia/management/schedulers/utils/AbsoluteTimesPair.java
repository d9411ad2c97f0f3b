/*
 * Holds one time slot as a start and an end Date. Start is fixed after construction, while end can
 * be replaced through a chainable setter.
 */
package com.branovia.management.schedulers.utils;

import java.util.Date;

public class AbsoluteTimesPair {

    private final Date start;
    private Date end;

    public AbsoluteTimesPair(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Copies both Dates into new instances, so later changes to the other pair's Date objects
     * leave this one alone; other, its start and its end must all be non-null.
     */
    public AbsoluteTimesPair(AbsoluteTimesPair other) {
        this.start = new Date(other.start.getTime());
        this.end = new Date(other.end.getTime());
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "AbsoluteTimesPair{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }

    /**
     * Returns this, so calls can be chained.
     */
    public AbsoluteTimesPair setEnd(Date end) {
        this.end = end;
        return this;
    }
}
