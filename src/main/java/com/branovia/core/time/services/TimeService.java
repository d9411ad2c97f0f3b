/*
 * Declares clock access and date handling: reading the current date and milliseconds, parsing and
 * formatting dates in named time zones, building local date-times and computing month boundaries
 * for a given start date.
 */
package com.branovia.core.time.services;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

public interface TimeService {
    /**
     * Interface fields are implicitly public static final; the pattern is year-month-day followed
     * by 24-hour time to seconds.
     */
    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    Date readCurrentDate();

    long readCurrentTimeMs();

    int getHoursUntilHourOfDay(int hour);

    LocalDateTime localDateTime(String date);

    Date convertToLocalDate(String dateString, DayOfWeek dayOfWeek, int hour, int minute);

    Date stringToDateWithTimeZone(String dateString, String timeZone) throws ParseException;

    String dateToStringWithTimeZone(Date startDate, String timeZone);

    /**
     * Returns a Date parsed from a string and zone, with any number of format patterns passed as
     * varargs.
     */
    Date dateToStringWithTimeZoneAndFormats(String dateString, String timeZone, String... dateFormats);

    Date[] calculateMonthBoundaries(Date startDate);

    TimeZone readDefaultTimeZone();
}
