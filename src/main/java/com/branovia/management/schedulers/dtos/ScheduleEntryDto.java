/*
 * Carries one schedule entry across the API with timestamps as epoch-millisecond longs. Lombok
 * generates its accessors, and its setters return this so calls can be chained.
 * validateForMaintenance checks that the fields required by the chosen repeat type are present,
 * throwing IllegalArgumentException at the first problem it finds.
 */
package com.branovia.management.schedulers.dtos;

import com.branovia.management.schedulers.utils.DayOfWeekHint;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ScheduleEntryDto {

    private Long id;

    private Integer repeatCount;

    private RepeatTypeEnum repeatType;

    private Set<DayOfWeek> daysOfWeek;

    private Integer dayOffsetStart;

    private Integer dayOffsetEnd;

    private Short dayInMonth;

    private DayOfWeekHint dayOfWeekHint;

    private String timezone;

    private Long nextSlotStart;

    private Long nextSlotEnd;

    private Long repeatUntil;

    private Long startDate;

    private Long endDate;

    private String readableDescription;

    private ScheduleEntryType type;

    private List<String> timeSlots;

    /**
     * Primitive float, so it reads 0 unless set, unlike the nullable fields above.
     */
    private float duration;

    /**
     * Repeat type and start date are required for every type. Further requirements depend on the
     * type, and allTime needs nothing more.
     */
    public void validateForMaintenance() throws IllegalArgumentException {
        if (repeatType == null) {
            throw new IllegalArgumentException("Repeat type cannot be empty");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("Start date cannot be empty");
        }

        switch (repeatType) {
            case weekly:
                commonValidation();
                if (daysOfWeek == null || daysOfWeek.isEmpty()) {
                    throw new IllegalArgumentException("Days of week cannot be empty");
                }
                break;
            case daily:
                commonValidation();
                break;
            case monthly:
                commonValidation();
                // Zero passes this check; only null or negative values fail.
                if ((dayInMonth == null)|| (dayInMonth < 0)) {
                    throw new IllegalArgumentException("Day cannot be empty");
                }
                break;
            case oneShot:
                if (dayOffsetStart == null) {
                    throw new IllegalArgumentException("Start time cannot be empty");
                }
                if (dayOffsetEnd == null) {
                    throw new IllegalArgumentException("End time cannot be empty");
                }
                if (endDate == null) {
                    throw new IllegalArgumentException("End date cannot be empty");
                }
                // Start and end are compared as date plus offset sums. For example, start 1000
                // plus offset 60 gives 1060, and end 1000 plus offset 50 gives 1050, so this
                // throws; equal sums pass.
                if (dayOffsetStart + startDate > dayOffsetEnd + endDate) {
                    throw new IllegalArgumentException("Start date should precede end date");
                }
                break;
            case allTime:
                break;
            default:
                throw new IllegalArgumentException("Repeat type " + repeatType + " is not recognized");
        }
    }

    /**
     * Shared by weekly, daily and monthly: both day offsets are required, and the repeat count
     * must be at least 1.
     */
    private void commonValidation() {
        if (dayOffsetStart == null) {
            throw new IllegalArgumentException("Start time cannot be empty");
        }
        if (dayOffsetEnd == null) {
            throw new IllegalArgumentException("End time cannot be empty");
        }
        if ((repeatType != RepeatTypeEnum.oneShot && repeatType != RepeatTypeEnum.allTime) &&
            (repeatCount == null || repeatCount < 1)) {
            throw new IllegalArgumentException("Repeat count cannot be less than 1");
        }
    }
}
