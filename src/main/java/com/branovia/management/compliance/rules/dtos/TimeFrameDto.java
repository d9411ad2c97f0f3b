/*
 * Holds one weekly window as plain values: a day of week, a group id, and start and end strings.
 * The two-argument setters build those strings from an hour and a minute, and the string setters
 * store what they are given. Equality and hashing use the group id, day, start and end.
 */
package com.branovia.management.compliance.rules.dtos;

import java.time.DayOfWeek;
import java.util.Objects;

/**
 * One weekly window of a rule's scheduler as the REST API shows it: start and end as "HH:MM".
 */
public class TimeFrameDto {

    /**
     * Pads the hour and the minute to at least two digits each: hour 9 and minute 5 give "09:05".
     * A value of 100 or more keeps all its digits.
     */
    private static final String STRING_FORMAT = "%02d:%02d";

    private Long id;
    private String groupId;
    private DayOfWeek day;
    private String start;
    private String end;

    public Long getId() {
        return id;
    }

    public TimeFrameDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public TimeFrameDto setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public DayOfWeek getDay() {
        return day;
    }

    public TimeFrameDto setDay(DayOfWeek day) {
        this.day = day;
        return this;
    }

    public String getStart() {
        return start;
    }

    public TimeFrameDto setStart(String start) {
        this.start = start;
        return this;
    }

    /**
     * Builds start through STRING_FORMAT, while the one-argument setter stores its string without
     * reformatting it.
     */
    public TimeFrameDto setStart(Integer hour, Integer min) {
        this.start = String.format(STRING_FORMAT, hour, min);
        return this;
    }

    public String getEnd() {
        return end;
    }

    public TimeFrameDto setEnd(String end) {
        this.end = end;
        return this;
    }

    public TimeFrameDto setEnd(Integer hour, Integer min) {
        this.end = String.format(STRING_FORMAT, hour, min);
        return this;
    }

    /**
     * Equality leaves out id, so an unsaved frame equals a saved one that has the same group, day,
     * start and end.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeFrameDto that = (TimeFrameDto) o;
        return Objects.equals(groupId, that.groupId) && day == that.day
                && Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal frames land in the same hash
        // bucket.
        return Objects.hash(groupId, day, start, end);
    }

    @Override
    public String toString() {
        return "TimeFrameDto{" + "groupId=" + groupId + ", day=" + day + ", start='" + start + '\'' + ", end='" + end + '\'' + '}';
    }
}
