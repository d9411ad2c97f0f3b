/*
 * Describes one weekly time window: a day of the week, start and end times kept as plain strings,
 * and a group id. Setters return this for chaining, and nothing here parses the times or compares
 * start with end.
 */
package com.branovia.management.compliance.rules.bos;

import java.time.DayOfWeek;

public class TimeFrameBo {
    String groupId;
    private DayOfWeek day;
    private String start;
    private String end;

    public String getGroupId() {
        return groupId;
    }

    public TimeFrameBo setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public DayOfWeek getDay() {
        return day;
    }

    public TimeFrameBo setDay(DayOfWeek day) {
        this.day = day;
        return this;
    }

    public String getStart() {
        return start;
    }

    public TimeFrameBo setStart(String start) {
        this.start = start;
        return this;
    }

    public String getEnd() {
        return end;
    }

    public TimeFrameBo setEnd(String end) {
        this.end = end;
        return this;
    }

    /**
     * Prints groupId, day, start and end, with unset values shown as null.
     */
    @Override
    public String toString() {
        return "TimeFrameBo{" +
                "groupId=" + groupId + "day=" + day +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                '}';
    }
}
