/*
 * Maps schedule entries field by field between the persistence entity and the transfer object. On
 * the way out each Date becomes epoch milliseconds via getTime, and on the way in each millisecond
 * value becomes a new Date, with null kept as null in both directions. The entity-to-DTO direction
 * can also attach a readable description. When time slots are supplied, it also attaches the slots
 * and a weekly duration.
 */
package com.branovia.management.schedulers.converters;

import com.branovia.management.schedulers.dtos.ScheduleEntryDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScheduleEntryConverter {

    public ScheduleEntryDto toDto(ScheduleEntry entry) {
        // Plain copy with no description, so the slot list and duration arguments are passed as
        // null and -1 and are never read.
        return toDto(entry, false, null, -1);
    }

    public ScheduleEntryDto toDto(ScheduleEntry entry, boolean buildDescription, List<String> timeSlots, float secondsPerWeek) {
        ScheduleEntryDto dto = new ScheduleEntryDto()
                .setId(entry.getId())
                .setRepeatCount(entry.getRepeatCount())
                .setRepeatType(entry.getRepeatType())
                .setDaysOfWeek(entry.getDaysOfWeek())
                .setDayOffsetStart(entry.getDayOffsetStart())
                .setDayOffsetEnd(entry.getDayOffsetEnd())
                .setDayInMonth(entry.getDayInMonth())
                .setDayOfWeekHint(entry.getDayOfWeekHint())
                .setTimezone(entry.getTimezone())
                .setNextSlotStart(entry.getNextSlotStart() == null? null : entry.getNextSlotStart().getTime())
                .setNextSlotEnd(entry.getNextSlotEnd() == null? null : entry.getNextSlotEnd().getTime())
                .setRepeatUntil(entry.getRepeatUntil() == null? null : entry.getRepeatUntil().getTime())
                .setStartDate(entry.getStartDate() == null? null : entry.getStartDate().getTime())
                .setEndDate(entry.getEndDate() == null? null : entry.getEndDate().getTime())
                .setType(entry.getType());
        // Without time slots the default readable string is used. With time slots the overload
        // taking false is used, and the slots and secondsPerWeek are stored as the duration. When
        // buildDescription is false, timeSlots and secondsPerWeek are ignored.
        if (buildDescription) {
            if (timeSlots == null) {
                dto.setReadableDescription(entry.toReadableString());
            } else {
                dto.setReadableDescription(entry.toReadableString(false));
                dto.setTimeSlots(timeSlots);
                dto.setDuration(secondsPerWeek);
            }
        }
        return dto;
    }

    /**
     * Reverse of toDto: readableDescription, timeSlots and duration are not carried into the
     * entity, and each Long timestamp becomes a new Date of those milliseconds.
     */
    public ScheduleEntry toEntity(ScheduleEntryDto entry) {
        return new ScheduleEntry()
                .setId(entry.getId())
                .setRepeatCount(entry.getRepeatCount())
                .setRepeatType(entry.getRepeatType())
                .setDaysOfWeek(entry.getDaysOfWeek())
                .setDayOffsetStart(entry.getDayOffsetStart())
                .setDayOffsetEnd(entry.getDayOffsetEnd())
                .setDayInMonth(entry.getDayInMonth())
                .setDayOfWeekHint(entry.getDayOfWeekHint())
                .setTimezone(entry.getTimezone())
                .setNextSlotStart(entry.getNextSlotStart() == null? null : new Date(entry.getNextSlotStart()))
                .setNextSlotEnd(entry.getNextSlotEnd() == null? null : new Date(entry.getNextSlotEnd()))
                .setRepeatUntil(entry.getRepeatUntil() == null? null : new Date(entry.getRepeatUntil()))
                .setStartDate(entry.getStartDate() == null? null : new Date(entry.getStartDate()))
                .setEndDate(entry.getEndDate() == null? null : new Date(entry.getEndDate()))
                .setType(entry.getType());
    }
}
