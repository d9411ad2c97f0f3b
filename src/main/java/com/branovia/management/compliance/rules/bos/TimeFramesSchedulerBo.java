/*
 * Bundles the schedule attached to a rule: a list of exception types, a time zone name kept as a
 * string, and the TimeFrameBo windows. Setters keep the list references they are given, so later
 * changes to those lists show through this object. No equals or hashCode is declared, so two
 * schedulers are equal only when they are the same instance.
 */
package com.branovia.management.compliance.rules.bos;

import java.util.List;

public class TimeFramesSchedulerBo {

    public enum ExceptionType {NONE, WRONG_TOOL_VERSION, ALL}
    private List<ExceptionType> exceptionTypes;
    private String timeZone;
    private List<TimeFrameBo> timeFrames;

    public List<ExceptionType> getExceptionTypes() {
        return exceptionTypes;
    }

    public TimeFramesSchedulerBo setExceptionTypes(List<ExceptionType> exceptionTypes) {
        this.exceptionTypes = exceptionTypes;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public TimeFramesSchedulerBo setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public List<TimeFrameBo> getTimeFrames() {
        return timeFrames;
    }

    public TimeFramesSchedulerBo setTimeFrames(List<TimeFrameBo> timeFrames) {
        this.timeFrames = timeFrames;
        return this;
    }

    @Override
    public String toString() {
        return "TimeFramesSchedulerDto{" +
                "exceptionTypes=" + exceptionTypes +
                ", timeZone='" + timeZone + '\'' +
                ", timeFrames=" + timeFrames +
                '}';
    }
}
