/*
 * JPA entity for one schedule entry. An entry is either a one-shot start date or a repeating rule
 * built from a repeat type and count, week days, a day in month and a week-day hint. Times of day
 * are kept as millisecond offsets from GMT midnight, separate from the midnight-aligned start and
 * end dates. setStartDayTime and setEndDayTime split a full timestamp into that date and offset
 * through splitDate, and getDateTime joins them back. toReadableString renders the rule as text
 * with help from formatDaysOfWeek. update copies another entry's fields into this one and returns
 * a before/after map keyed by display labels, formatting some values with formatDate and
 * formatTime.
 */
package com.branovia.management.schedulers.entities;

import com.branovia.management.schedulers.converters.DaysOfWeekConverter;
import com.branovia.management.schedulers.utils.DayOfWeekHint;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.BaseEntity;
import com.branovia.utils.Pair;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.time.FastDateFormat;

@Entity
@Table(name = "SCHEDULE_ENTRY")
@SequenceGenerator(name = "SCHEDULE_ENTRY_SEQ", allocationSize = 50)
public class ScheduleEntry extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SCHEDULE_ENTRY_SEQ")
    private Long id;

    @Column(name = "REPEAT_COUNT")
    private Integer repeatCount;

    @Column(name = "REPEAT_TYPE")
    @Enumerated(EnumType.STRING)
    private RepeatTypeEnum repeatType;

    @Column(name = "DAYS_OF_WEEK")
    @Convert(converter = DaysOfWeekConverter.class)
    private Set<DayOfWeek> daysOfWeek;

    // in millis since start of day (UTC)
    @Column(name = "DAY_OFFSET_START")
    private Integer dayOffsetStart;

    /**
     * Uses the same unit as dayOffsetStart, milliseconds after GMT midnight; splitDate produces it
     * and formatTime reads it that way.
     */
    @Column(name = "DAY_OFFSET_END")
    private Integer dayOffsetEnd;

    /**
     * Its meaning depends on daysOfWeek: with no week days it is a calendar day and is shown only
     * for 1 to 31; with week days it counts days after the hinted week day.
     */
    @Column(name = "DAY_IN_MONTH")
    private Short dayInMonth;

    @Column(name = "DAY_OF_WEEK_HINT")
    @Enumerated(EnumType.STRING)
    private DayOfWeekHint dayOfWeekHint;

    /**
     * Time zone id used by formatDate and the one-shot text; null falls back to the JVM default
     * zone, and TimeZone.getTimeZone maps an unknown id to GMT. Repeating-rule times are still
     * printed in GMT, with this id only appended as a label.
     */
    @Column(name = "TIME_ZONE")
    private String timezone;

    /**
     * The next-slot fields are left out of equals, hashCode and update, so two entries differing
     * only here compare equal.
     */
    @Column(name = "NEXT_SLOT_START")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextSlotStart;

    @Column(name = "NEXT_SLOT_END")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextSlotEnd;

    @Column(name = "REPEAT_UNTIL")
    @Temporal(TemporalType.TIMESTAMP)
    private Date repeatUntil;

    /**
     * When set through setStartDayTime this holds GMT midnight of the given instant, and the time
     * of day lives in dayOffsetStart.
     */
    @Column(name = "START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private ScheduleEntryType type;

    public Long getId() {
        return id;
    }

    public ScheduleEntry setId(Long id) {
        this.id = id;
        return this;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public ScheduleEntry setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public RepeatTypeEnum getRepeatType() {
        return repeatType;
    }

    public ScheduleEntry setRepeatType(RepeatTypeEnum repeatType) {
        this.repeatType = repeatType;
        return this;
    }

    public Set<DayOfWeek> getDaysOfWeek() {
        return daysOfWeek;
    }

    public ScheduleEntry setDaysOfWeek(Set<DayOfWeek> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
        return this;
    }

    public Integer getDayOffsetStart() {
        // Reads null as 0, but the field itself can still be null, for example when loaded from
        // the database; toReadableString and update read the field directly and check for null.
        return dayOffsetStart == null ? 0 : dayOffsetStart;
    }

    public ScheduleEntry setDayOffsetStart(Integer dayOffsetStart) {
        // Never stores null. Copying a null offset in update therefore leaves 0 here, so the two
        // entries still differ afterwards.
        this.dayOffsetStart = (dayOffsetStart == null) ? 0 : dayOffsetStart;
        return this;
    }

    public Integer getDayOffsetEnd() {
        return dayOffsetEnd == null ? 0 : dayOffsetEnd;
    }

    public ScheduleEntry setDayOffsetEnd(Integer dayOffsetEnd) {
        this.dayOffsetEnd = (dayOffsetEnd == null) ? 0 : dayOffsetEnd;
        return this;
    }

    public Short getDayInMonth() {
        return dayInMonth;
    }

    public ScheduleEntry setDayInMonth(Short dayInMonth) {
        this.dayInMonth = dayInMonth;
        return this;
    }

    public DayOfWeekHint getDayOfWeekHint() {
        return dayOfWeekHint;
    }

    public ScheduleEntry setDayOfWeekHint(DayOfWeekHint dayOfWeekHint) {
        this.dayOfWeekHint = dayOfWeekHint;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public ScheduleEntry setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public Date getNextSlotStart() {
        return nextSlotStart;
    }

    public ScheduleEntry setNextSlotStart(Date nextSlotStart) {
        this.nextSlotStart = nextSlotStart;
        return this;
    }

    public Date getNextSlotEnd() {
        return nextSlotEnd;
    }

    public ScheduleEntry setNextSlotEnd(Date nextSlotEnd) {
        this.nextSlotEnd = nextSlotEnd;
        return this;
    }

    public Date getRepeatUntil() {
        return repeatUntil;
    }

    public ScheduleEntry setRepeatUntil(Date repeatUntil) {
        this.repeatUntil = repeatUntil;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public ScheduleEntry setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public ScheduleEntry setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public ScheduleEntryType getType() {
        return type;
    }

    public ScheduleEntry setType(ScheduleEntryType type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "ScheduleEntry{" +
                "id=" + id +
                ", repeatCount=" + repeatCount +
                ", repeatType=" + repeatType +
                ", daysOfWeek=" + daysOfWeek +
                ", dayOffsetStart=" + dayOffsetStart +
                ", dayOffsetEnd=" + dayOffsetEnd +
                ", dayInMonth=" + dayInMonth +
                ", dayOfWeekHint=" + dayOfWeekHint +
                ", timezone='" + timezone + '\'' +
                ", nextSlotStart=" + nextSlotStart +
                ", nextSlotEnd=" + nextSlotEnd +
                ", repeatUntil=" + repeatUntil +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                '}';
    }

    public String toReadableString() {
        return toReadableString(true);
    }

    /**
     * Worked example: weekly, count 2, days {FRIDAY, MONDAY}, dayOffsetStart 34200000 and timezone
     * "UTC" give "Every 2 weeks on Monday, Friday at 09:30 UTC"; with addTime false it stops after
     * the week days.
     */
    public String toReadableString(final boolean addTime) {
        if (type == ScheduleEntryType.ONE_SHOT) {
            if (startDate == null) {
                return "";
            }

            // One-shot entries ignore the repeat fields and show the start date with its time in
            // the entry's own zone.
            FastDateFormat dateTimeFmt = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm",
                    timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
            return dateTimeFmt.format(startDate) + (timezone == null || timezone.isEmpty() ? "" : " " + timezone);
        }

        // An invalid rule gives an empty string rather than a partial one, and so does a negative
        // start offset.
        if (repeatCount == null || repeatCount < 1 ||
                repeatType == null ||
                (dayOffsetStart != null && dayOffsetStart < 0)) {
            return "";
        }

        String prefix = null;
        // repeatType cannot be null here; any value without a case leaves prefix null, which
        // returns "" below.
        switch (repeatType) {
            case allTime:
                prefix = repeatType.getPrettyName();
                break;

            case daily:
                prefix = repeatCount == 1 ? repeatType.getPrettyName() : ("Every " + repeatCount + " days");
                break;

            case monthly: {
                prefix = repeatCount == 1 ? "Monthly" : ("Every " + repeatCount + " months");

                // formatDaysOfWeek starts with a space, so the appends below put no space after
                // "on" or the hint.
                String days = formatDaysOfWeek();
                // With no day in month, the hint wins over plain week days: a hint and {MONDAY}
                // give "Monthly on the <hint> Monday".
                if (dayInMonth == null) {
                    String hint = dayOfWeekHint == null ? "" : dayOfWeekHint.name().toLowerCase();
                    if (!hint.isEmpty()) {
                        prefix += " on the " + hint + days;
                    } else if (!days.isEmpty()) {
                        prefix += " on" + days;
                    }
                } else if (days.isEmpty()) {
                    // A calendar day outside 1 to 31 adds nothing, leaving just "Monthly" or
                    // "Every N months".
                    if (dayInMonth > 0 && dayInMonth < 32) {
                        prefix += " on day " + dayInMonth;
                    }
                } else {
                    // with week days given, dayInMonth is a day offset after the hinted week day
                    String hint = dayOfWeekHint == null ? "" : dayOfWeekHint.name().toLowerCase();
                    if (!hint.isEmpty()) {
                        if (dayInMonth == 0) {
                            prefix += " on the " + hint + days;
                        } else {
                            // Example: dayInMonth 3, a hint and {TUESDAY} give "Monthly 3 days
                            // after the <hint> Tuesday"; a dayInMonth of 1 gives the singular
                            // "day".
                            prefix += " " + dayInMonth + (dayInMonth == 1 ? " day" : " days") +
                                    " after the " + hint + days;
                        }
                    } else if (dayInMonth == 0) {
                        // With no hint, a nonzero offset has no anchor to count from, so nothing
                        // is appended in that case.
                        prefix += " on" + days;
                    }
                }

                break;
            }

            case weekly: {
                prefix = repeatCount == 1 ? repeatType.getPrettyName() : ("Every " + repeatCount + " weeks");
                String daysOfWeek = formatDaysOfWeek();
                if (!daysOfWeek.isEmpty()) {
                    prefix += " on" + daysOfWeek;
                }
                break;
            }

            default:
                break;
        }

        if (prefix == null) {
            return "";
        }

        if (!addTime) {
            return prefix;
        }

        // The offset is formatted as epoch milliseconds in GMT, so it prints as the plain time of
        // day; 34200000 ms is 9.5 hours, giving "09:30", and an offset of a full day or more wraps
        // past midnight.
        FastDateFormat timeFmt = FastDateFormat.getInstance("HH:mm", TimeZone.getTimeZone("GMT"));
        String hmin = timeFmt.format(dayOffsetStart == null ? 0L : dayOffsetStart.longValue());
        return prefix + " at " + hmin + (timezone == null || timezone.isEmpty() ? "" : " " + timezone);
    }

    /**
     * Returns "" for a null or empty set and " all days" for all seven. Otherwise it sorts Monday
     * first by ISO value 1 to 7 and title-cases each name, e.g. " Monday, Friday".
     */
    private String formatDaysOfWeek() {
        if (daysOfWeek == null || daysOfWeek.isEmpty()) {
            return "";
        } else if (daysOfWeek.size() == 7) {
            return " all days";
        }

        List<DayOfWeek> days = new ArrayList<>(daysOfWeek);
        days.sort(Comparator.comparing(DayOfWeek::getValue));

        return " " + days.stream().map(d -> d.name().charAt(0) + d.name().substring(1).toLowerCase())
                .collect(Collectors.joining(", "));
    }

    /**
     * Compares every persisted field except the two next-slot dates, and also requires the base
     * entity to be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleEntry)) return false;
        if (!super.equals(o)) return false;
        ScheduleEntry that = (ScheduleEntry) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(repeatCount, that.repeatCount) &&
                repeatType == that.repeatType &&
                Objects.equals(daysOfWeek, that.daysOfWeek) &&
                Objects.equals(dayOffsetStart, that.dayOffsetStart) &&
                Objects.equals(dayOffsetEnd, that.dayOffsetEnd) &&
                Objects.equals(dayInMonth, that.dayInMonth) &&
                dayOfWeekHint == that.dayOfWeekHint &&
                Objects.equals(timezone, that.timezone) &&
                Objects.equals(repeatUntil, that.repeatUntil) &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(endDate, that.endDate) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal entries get equal hashes; field
        // order here does not matter.
        return Objects.hash(super.hashCode(), id, repeatCount, repeatType, daysOfWeek, dayOffsetStart, dayOffsetEnd,
                type, dayInMonth, dayOfWeekHint, timezone, repeatUntil, startDate, endDate);
    }

    /**
     * Copies each field that differs from that into this entry and records label to (old, new).
     * The id and next-slot dates are never copied, so an entry with no differing fields returns an
     * empty map.
     */
    public Map<String, Pair<Object, Object>> update(ScheduleEntry that) {
        Map<String, Pair<Object, Object>> deltaChanges = new HashMap<>();

        if (!Objects.equals(repeatCount, that.repeatCount)) {
            deltaChanges.put("Repeat Count", new Pair<>(repeatCount, that.repeatCount));
            setRepeatCount(that.repeatCount);
        }

        if (repeatType != that.repeatType) {
            deltaChanges.put("Repeat Type", new Pair<>(repeatType == null ? null : repeatType.getPrettyName(),
                    that.repeatType == null ? null : that.repeatType.getPrettyName()));
            setRepeatType(that.repeatType);
        }

        if (!Objects.equals(daysOfWeek, that.daysOfWeek)) {
            deltaChanges.put("Days Of Week", new Pair<>(daysOfWeek, that.daysOfWeek));
            // A new set is stored so later changes to the other entry's set do not reach this one;
            // the dates below are copied for the same reason.
            setDaysOfWeek(that.daysOfWeek == null ? null : new HashSet<>(that.daysOfWeek));
        }

        if (!Objects.equals(dayOffsetStart, that.dayOffsetStart)) {
            String before = dayOffsetStart == null ? null : formatTime(dayOffsetStart);
            // that.formatTime returns "" for null, so clearing a time records "" as the new value
            // while a missing old value is recorded as null.
            deltaChanges.put("Start Time", new Pair<>(before, that.formatTime(that.dayOffsetStart)));
            setDayOffsetStart(that.dayOffsetStart);
        }

        if (!Objects.equals(dayOffsetEnd, that.dayOffsetEnd)) {
            String before = dayOffsetEnd == null ? null : formatTime(dayOffsetEnd);
            deltaChanges.put("End Time", new Pair<>(before, that.formatTime(that.dayOffsetEnd)));
            setDayOffsetEnd(that.dayOffsetEnd);
        }

        if (!Objects.equals(dayInMonth, that.dayInMonth)) {
            deltaChanges.put("Day In Month", new Pair<>(dayInMonth, that.dayInMonth));
            setDayInMonth(that.dayInMonth);
        }

        if (dayOfWeekHint != that.dayOfWeekHint) {
            deltaChanges.put("Day Of Week Hint", new Pair<>(dayOfWeekHint, that.dayOfWeekHint));
            setDayOfWeekHint(that.dayOfWeekHint);
        }

        // Timezone is copied before the dates below are formatted, so old and new repeatUntil and
        // startDate both render in the incoming zone; moving this step changes that.
        if (!Objects.equals(timezone, that.timezone)) {
            deltaChanges.put("Schedule Entry Timezone", new Pair<>(timezone, that.timezone));
            setTimezone(that.timezone);
        }

        if (type != that.type) {
            deltaChanges.put("Schedule Entry Type", new Pair<>(type, that.type));
            setType(that.type);
        }

        if (!Objects.equals(repeatUntil, that.repeatUntil)) {
            String before = repeatUntil == null ? null : formatDate(repeatUntil);
            deltaChanges.put("Repeat Until", new Pair<>(before, that.formatDate(that.repeatUntil)));
            setRepeatUntil(that.repeatUntil == null ? null : new Date(that.repeatUntil.getTime()));
        }

        if (!Objects.equals(startDate, that.startDate)) {
            String before = startDate == null ? null : formatDate(startDate);
            deltaChanges.put("From Date", new Pair<>(before, that.formatDate(that.startDate)));
            setStartDate(that.startDate == null ? null : new Date(that.startDate.getTime()));
        }

        if (!Objects.equals(endDate, that.endDate)) {
            // Unlike the other dates, end dates go into the map as raw Date objects rather than
            // formatted strings.
            deltaChanges.put("End Date", new Pair<>(endDate, that.endDate));
            setEndDate(that.endDate == null ? null : new Date(that.endDate.getTime()));
        }

        return deltaChanges;
    }

    /**
     * Example: an instant at 14:30:15.250 GMT stores that day's GMT midnight as startDate and
     * 52215250 as dayOffsetStart.
     */
    public void setStartDayTime(Date startDayTime) {
        Pair<Date, Integer> splitDate = splitDate(startDayTime);
        setStartDate(splitDate.getFirst());
        setDayOffsetStart(splitDate.getSec());
    }

    /**
     * A null argument gives a null endDate and, through the setter, an offset of 0.
     */
    public void setEndDayTime(Date endDayTime) {
        Pair<Date, Integer> splitDate = splitDate(endDayTime);
        setEndDate(splitDate.getFirst());
        setDayOffsetEnd(splitDate.getSec());
    }

    /**
     * Splits an instant into GMT midnight and the milliseconds since then. The largest offset,
     * 86399999, fits in an int; a null date gives a pair of nulls.
     */
    private Pair<Date, Integer> splitDate(Date date) {
        if (date == null) {
            return new Pair<>(null, null);
        }

        // The calendar must be GMT so the offset matches the GMT formatting in formatTime and
        // toReadableString; with a local zone the date would not land on GMT midnight.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);

        int offset = (int) (cal.get(Calendar.MILLISECOND) +
                TimeUnit.SECONDS.toMillis(cal.get(Calendar.SECOND)) +
                TimeUnit.MINUTES.toMillis(cal.get(Calendar.MINUTE)) +
                TimeUnit.HOURS.toMillis(cal.get(Calendar.HOUR_OF_DAY)));

        // Subtracting the offset drops hours, minutes, seconds and milliseconds, leaving GMT
        // midnight of the same GMT day.
        return new Pair<>(new Date(date.getTime() - offset), offset);
    }

    /**
     * Reverses splitDate by adding the offset back to the date. A null date gives null even when
     * an offset is set, and a null offset counts as 0.
     */
    public Date getDateTime(final boolean start) {
        if (start) {
            return startDate == null ? null : new Date(startDate.getTime() +
                    (dayOffsetStart == null ? 0 : dayOffsetStart));
        } else {
            return endDate == null ? null : new Date(endDate.getTime() +
                    (dayOffsetEnd == null ? 0 : dayOffsetEnd));
        }
    }

    /**
     * Formats in the entry's zone, so a GMT-midnight date can show as the previous day in zones
     * west of GMT.
     */
    public String formatDate(Date d) {
        if (d == null) {
            return "";
        }

        FastDateFormat dateFormat = FastDateFormat.getInstance("dd-MMM-yyyy",
                timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        return dateFormat.format(d);
    }

    /**
     * Treats the value as milliseconds after midnight and prints it in GMT, e.g. 34200000 gives
     * "09:30"; null gives "".
     */
    public String formatTime(Integer time) {
        if (time == null) {
            return "";
        }
        FastDateFormat timeFmt = FastDateFormat.getInstance("HH:mm", TimeZone.getTimeZone("GMT"));
        return timeFmt.format(time.longValue());
    }
}
