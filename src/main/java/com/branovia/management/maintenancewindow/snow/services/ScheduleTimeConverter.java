/*
 * Turns one ServiceNow schedule entry into a ScheduleTime holding a MAINTENANCE ScheduleEntry. Its
 * date strings are read in the maintenance window's time zone. The repeat type is mapped onto
 * RepeatTypeEnum: any weekly-frequency type is folded into weekly, and a daily or weekly entry
 * that lasts longer than its period is widened to allTime.
 */
package com.branovia.management.maintenancewindow.snow.services;

import com.branovia.core.time.services.Frequency;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.snow.dto.SNowScheduleEntry;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.shared.exceptions.BranoviaException;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

@Component
public class ScheduleTimeConverter {

    /**
     * Throws BranoviaException when repeat_type is not the exact name of a RepeatTypeEnum constant.
     * A missing or empty repeat_type gives oneShot.
     */
    public ScheduleTime toScheduleTime(MaintenanceWindow mw, SNowScheduleEntry sNowScheduleEntry) throws BranoviaException {
        ScheduleTime st = new ScheduleTime();

        ScheduleEntry se = new ScheduleEntry();
        st.setScheduleEntry(se);

        // The window's zone id also goes onto the ScheduleEntry. Java's TimeZone.getTimeZone
        // returns GMT for an id it does not recognise.
        TimeZone tz = TimeZone.getTimeZone(mw.getTimeZone());

        Date startDayTime = convertDate(sNowScheduleEntry.startDate, tz);
        se.setStartDayTime(startDayTime);
        Date endDayTime = convertDate(sNowScheduleEntry.endDate, tz);
        se.setEndDayTime(endDayTime);
        se.setTimezone(mw.getTimeZone());
        se.setType(ScheduleEntryType.MAINTENANCE);
        RepeatTypeEnum rt;

        if (sNowScheduleEntry.repeatType != null && !sNowScheduleEntry.repeatType.isEmpty()) {
            try {
                rt = RepeatTypeEnum.valueOf(sNowScheduleEntry.repeatType);
            } catch (IllegalArgumentException e) {
                throw new BranoviaException(sNowScheduleEntry.repeatType + " is unsupported", e);
            }
            // Days are read from the original repeat type before it is folded into weekly, so a
            // weekday-specific type keeps its days.
            Collection<DayOfWeek> days = rt.getDays();
            if ( rt != RepeatTypeEnum.weekly && rt.getFrequency() == Frequency.WEEKLY) {
                rt = RepeatTypeEnum.weekly;
            }
            // If duration is longer than day/week - set allTime
            if (startDayTime != null && endDayTime != null && (
                    (rt == RepeatTypeEnum.daily && endDayTime.getTime() - startDayTime.getTime() > TimeUnit.DAYS.toMillis(1)) ||
                    (rt == RepeatTypeEnum.weekly && endDayTime.getTime() - startDayTime.getTime() > TimeUnit.DAYS.toMillis(7))))
            {
                // For example, a daily entry running from 22:00 one day to 23:00 the next lasts 25
                // hours, which exceeds 24, so it becomes allTime with no days. A span of exactly
                // 24 hours stays daily.
                rt = RepeatTypeEnum.allTime;
                days = null;
            }

            // Days of week are set only when there are some. Otherwise the ScheduleEntry's days
            // are left unset.
            if (days != null && !days.isEmpty()) {
                se.setDaysOfWeek(new HashSet<DayOfWeek>(days));
            }
        } else {
            rt = RepeatTypeEnum.oneShot;
        }

        se.setRepeatType(rt);
        // Copied as is, so a missing repeat_count stays null.
        se.setRepeatCount(sNowScheduleEntry.repeatCount);

        // ScheduleTime
        st.setExternalId(sNowScheduleEntry.sysId);
        st.setName(sNowScheduleEntry.name);
        st.setNotes(sNowScheduleEntry.notes);
        // Uses the same parsing and time zone as the start and end dates, so a zero-year or
        // unparseable value gives null.
        se.setRepeatUntil(convertDate(sNowScheduleEntry.repeatUntil, tz));
        st.setMaintenanceWindow(mw);

        return st;
    }

    /**
     * A trailing Z forces UTC regardless of the window's zone. All non-digits are then stripped,
     * so a "yyyy-MM-dd HH:mm:ss" value becomes 14 digits parsed as yyyyMMddHHmmss. An 8-digit
     * value is parsed as a date at midnight.
     */
    private Date convertDate(String  dateStr, TimeZone tz) {
        FastDateFormat fd;
        if (dateStr.endsWith("Z"))
            tz = TimeZone.getTimeZone("UTC");
        dateStr = dateStr.replaceAll("[^\\d]", "");
        if (dateStr.startsWith("0000"))   // 0000-00-00 00:00:00
            return null;

        String format;
        if (dateStr.length() == 8) {
            format = "yyyyMMdd";
        } else
            format = "yyyyMMddHHmmss";

        try {
            // FastDateFormat instances are thread-safe and cached per pattern and zone, so asking
            // for one on each call is cheap.
            fd = FastDateFormat.getInstance(format, tz);
            return fd.parse(dateStr);
        } catch (ParseException e) {
            // Parse failures give null instead of an exception, so the entry still converts, just
            // with that date missing.
            return null;
        }
    }
}
