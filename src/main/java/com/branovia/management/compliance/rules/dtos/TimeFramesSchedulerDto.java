/*
 * REST form of a rule's schedule: exception types, a time zone string and TimeFrameDto windows.
 * Exception types and time zone must match exactly, while the time frames are compared as a set,
 * and hashCode hashes them the same way.
 */
package com.branovia.management.compliance.rules.dtos;

import com.branovia.management.compliance.rules.bos.TimeFramesSchedulerBo;

import java.util.HashSet;
import java.util.List;

public class TimeFramesSchedulerDto {

    private List<TimeFramesSchedulerBo.ExceptionType> exceptionTypes;
    private String timeZone;
    private List<TimeFrameDto> timeFrames;

    public List<TimeFramesSchedulerBo.ExceptionType> getExceptionTypes() {
        return exceptionTypes;
    }

    public TimeFramesSchedulerDto setExceptionTypes(List<TimeFramesSchedulerBo.ExceptionType> exceptionTypes) {
        this.exceptionTypes = exceptionTypes;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public TimeFramesSchedulerDto setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public List<TimeFrameDto> getTimeFrames() {
        return timeFrames;
    }

    public TimeFramesSchedulerDto setTimeFrames(List<TimeFrameDto> timeFrames) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeFramesSchedulerDto that = (TimeFramesSchedulerDto) o;

        // A null list matches only another null, so an empty list does not match an unset one, and
        // exception type order matters.
        if (exceptionTypes != null ? !exceptionTypes.equals(that.exceptionTypes) : that.exceptionTypes != null)
            return false;
        if (timeZone != null ? !timeZone.equals(that.timeZone) : that.timeZone != null) return false;
        return listsEqual(timeFrames, that.timeFrames);
    }

    /**
     * Two nulls match and a single null does not. Otherwise each list must contain every element
     * of the other, judged by TimeFrameDto.equals, so order and repeats are ignored: [A, A, B]
     * equals [B, A].
     */
    private boolean listsEqual(List<TimeFrameDto> listA, List<TimeFrameDto> listB) {
        if(listA == null && listB == null) {
            return true;
        }
        if(listA == null || listB == null) {
            return false;
        }
        return listA.containsAll(listB) && listB.containsAll(listA);
    }

    @Override
    public int hashCode() {
        int result = exceptionTypes != null ? exceptionTypes.hashCode() : 0;
        result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
        // Hashing a HashSet copy drops order and repeats just as listsEqual does, so [A, A, B] and
        // [B, A] both hash as the set {A, B}.
        result = 31 * result + (timeFrames != null ? new HashSet<>(timeFrames).hashCode() : 0);
        return result;
    }
}
