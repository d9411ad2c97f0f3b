/*
 * Computes the next time slot of schedule entries, stores it on the entry, and passes reading,
 * searching and deleting through to the repository and the query engine. calcNextSlot is the entry
 * point. One-shot entries use their start date, rule and task-scheduler entries get only a start
 * from calcNextStartDate, and maintenance entries get a start and an end through
 * calcNextSlotForMaintenance and calcNextEndDate. calcNextStartDate branches on the repeat type
 * and moves a Calendar, set to the entry's time zone, forward in steps of repeatCount days, weeks
 * or months until the start is not before the reference. Monthly rules with days of week go
 * through calcMonthly, adjustToHint and findMinMillisOfDays. The stored nextSlotStart is both
 * input and output: a stored start that has not passed is returned unchanged, so create and update
 * clear it first, and calcNextSlotByCount feeds each result back into a copy to step through later
 * slots.
 */
package com.branovia.management.schedulers.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.repositories.ScheduleEntryRepository;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.DayOfWeekHint;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScheduleEntryServiceImpl implements ScheduleEntryService {
    @Autowired
    private ScheduleEntryRepository scheduleEntryRepository;

    @Autowired
    private QueryEngineService queryService;

    /**
     * Supplies the instant used when no reference date is given, in calcNextSlot and in
     * updateEntryWithNextSlot.
     */
    @Autowired
    private TimeService timeService;

    /**
     * Entry types that count as recurrent rules in the monthly branch of calcNextStartDate when
     * they carry a day-of-week hint. On that path the day in month goes to calcMonthly as a day
     * offset without the negative check that the other days-of-week path applies.
     */
    private final Set<ScheduleEntryType> recurrentTypes = Set.of( ScheduleEntryType.RP_RULE,
    		ScheduleEntryType.TASK_SCHEDULER);

    /**
     * Stores a new entry with its first slot already filled in, computed against the current date.
     * For types calcNextSlot does not handle, both slot fields are saved as null.
     */
    @Transactional
    @PermitAll
    public ScheduleEntry create(ScheduleEntry scheduleEntry) {
        updateNextSlotStart(scheduleEntry);
        return scheduleEntryRepository.save(scheduleEntry);
    }

    /**
     * Validate.notNull throws NullPointerException with the given message for a missing entry or
     * id. The slot is then recomputed from scratch exactly as in create.
     */
    @Transactional
    @PermitAll
    public ScheduleEntry update(ScheduleEntry persisted) {
        Validate.notNull(persisted, "ScheduleEntry object cannot be null");
        Validate.notNull(persisted.getId(), "ScheduleEntry ID cannot be null");
        updateNextSlotStart(persisted);
        return scheduleEntryRepository.save(persisted);
    }

    /**
     * Both fields are cleared before computing because calcNextStartDate returns a stored start
     * that has not yet passed as is; without the reset an edited rule would keep its old slot. The
     * null reference makes calcNextSlot use the current date.
     */
    private void updateNextSlotStart(ScheduleEntry scheduleEntry) {
        // Always recalculate the next slot from scratch
        scheduleEntry.setNextSlotStart(null);
        scheduleEntry.setNextSlotEnd(null);
        AbsoluteTimesPair absoluteTimesPair = calcNextSlot(scheduleEntry, null);
        // A null pair comes from an unhandled type or a one-shot entry without a start date; both
        // fields then stay cleared.
        if (absoluteTimesPair == null) {
            return;
        }
        scheduleEntry.setNextSlotStart(absoluteTimesPair.getStart());
        scheduleEntry.setNextSlotEnd(absoluteTimesPair.getEnd());
    }

    /**
     * Persists the entry exactly as given, leaving nextSlotStart and nextSlotEnd untouched, unlike
     * create and update; only a null entry is rejected.
     */
    @Transactional
    @PermitAll
    public ScheduleEntry saveUnconditionally(ScheduleEntry scheduleEntry){
        Validate.notNull(scheduleEntry, "ScheduleEntry object cannot be null");
        return scheduleEntryRepository.save(scheduleEntry);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ScheduleEntry> readAll() {
        return scheduleEntryRepository.findAll();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<ScheduleEntry> search(JsonQuery query) {
        // A null query throws NullPointerException; otherwise the query engine runs it against the
        // ScheduleEntry entity.
        Validate.notNull(query, "Query object cannot be empty");
        return queryService.executeQuery(ScheduleEntry.class, query);
    }

    /**
     * Never returns null: an empty lookup becomes EntityNotFoundException, with the id in the
     * message.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public ScheduleEntry read(Long id) {
        ScheduleEntry persisted = scheduleEntryRepository.findById(id)
                .orElse(null);
        if (persisted == null) {
            throw new EntityNotFoundException(Messages
                    .message("Schedule Entry with ID {} is NOT found", id.toString()));
        }
        return persisted;
    }

    @Transactional
    @PermitAll
    public void delete(ScheduleEntry scheduleEntry) {
        scheduleEntryRepository.delete(scheduleEntry);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ScheduleEntry> findAllByNextSlotStartBeforeAndType(Date date, ScheduleEntryType type){
        return scheduleEntryRepository.findAllByNextSlotStartBeforeAndType(date, type);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Date findScheduleEntryByNearestNextSlotStartAndType(Date date, ScheduleEntryType type){
        // Unlike the method above, this passes the type to the repository as its enum name string,
        // and the result is a Date rather than entries.
        return scheduleEntryRepository.findScheduleEntryByNearestNextSlotStart( date, type.name());
    }

    /**
     * Returns the next slot start for referenceDate, or null when the repetition settings are
     * invalid or a required day set is empty. referenceDate must not be null; calcNextSlot makes
     * sure of this. Non-maintenance entries anchor on the reference day the first time and on the
     * stored start afterwards, while maintenance entries anchor on startDate plus dayOffsetStart.
     * The result's hour is finally forced to the whole hours of dayOffsetStart.
     */
    private Date calcNextStartDate(ScheduleEntry scheduleEntry, Date referenceDate) {
        // Validate input
        Integer repeatCount = scheduleEntry.getRepeatCount();
        RepeatTypeEnum repeatType = scheduleEntry.getRepeatType();
        Integer dayOffsetStart = scheduleEntry.getDayOffsetStart();
        // A repeatCount below 1 is rejected for repeating types because the stepping loops below
        // add repeatCount each pass, and 0 would never advance them.
        if (repeatType == null || dayOffsetStart == null || dayOffsetStart < 0 ||
                // types other than oneShot and allTime require repeatCount
                (repeatType != RepeatTypeEnum.oneShot && repeatType != RepeatTypeEnum.allTime &&
                        (repeatCount == null || repeatCount < 1)))
        {
            return null;
        }
        // A stored start equal to the reference still counts as pending, so a slot starting
        // exactly now is kept rather than skipped.
        Date currentNextSlotStart =  scheduleEntry.getNextSlotStart();
        // The current next slot start has not been reached yet
        if (currentNextSlotStart != null && currentNextSlotStart.getTime() >= referenceDate.getTime()){
            return currentNextSlotStart;
        }

        // Start from the reference time
        Calendar next = Calendar.getInstance();
        next.setTime(referenceDate);
        // Changing the zone after setTime keeps the same instant. Only the fields that later set
        // calls read and write (hour, day, day of week) follow the entry's zone; with no zone the
        // JVM default zone applies.
        if (scheduleEntry.getTimezone() != null){
            next.setTimeZone(TimeZone.getTimeZone(scheduleEntry.getTimezone()));
        }
        // Same instant as referenceDate; every stepping loop compares against it.
        long referenceTime = next.getTimeInMillis();
        boolean isMaintenance = scheduleEntry.getType() == ScheduleEntryType.MAINTENANCE;
        // Only a rule or task-scheduler entry with a hint takes the isRecurrentRule path of the
        // monthly branch.
        boolean isRecurrentRule = recurrentTypes.contains(scheduleEntry.getType()) && scheduleEntry.getDayOfWeekHint() != null;

        // For maintenance, keep advancing only while no end date can be produced for the candidate start
        Predicate<Triple<Long,Date, Integer>> pred = t -> !isMaintenance ||
                calcNextEndDate(new Date(t.getLeft()), scheduleEntry, t.getMiddle(), t.getRight()).getEnd() == null;

        // Loop with the objective to increment to the closest nextStart date
        switch (repeatType) {
            // Example with dayOffsetStart 09:00 (32,400,000 ms) and a first calculation at 10:00
            // on day D: setCalendarTime gives 09:00 on D, which is before the reference, so the
            // start is 09:00 on D+1, and the repeatCount loop is skipped. Later calculations step
            // from the stored start by repeatCount days instead.
            case daily: {
                if (isMaintenance){
                    // Maintenance daily: start from startDate on the first calculation, otherwise from the current next slot start
                    adjustCalcForMaintenance(scheduleEntry, currentNextSlotStart, next);
                }
                else if (currentNextSlotStart == null) {
                    setCalendarTime(next, scheduleEntry);
                    if (next.getTimeInMillis() < referenceTime) {
                        // Add 1 day
                        next.add(Calendar.DATE, 1);
                    }
                    break;
                } else {
                    next.setTime(currentNextSlotStart);
                	setCalendarTime(next, scheduleEntry);
                }

                // Modulo equal to repeatCount
                while (next.getTimeInMillis() < referenceTime && pred.test(new ImmutableTriple<>(next.getTimeInMillis(), referenceDate, 0))) {
                	next.add(Calendar.DATE, repeatCount);
                }
                break;
            }
            case weekly: {
                // Daily occurrence subset for Weekly
                Set<DayOfWeek> daysOfWeek = scheduleEntry.getDaysOfWeek();
                if ( daysOfWeek == null || daysOfWeek.isEmpty()){
                	return null;
                }
                if (isMaintenance){ // Weekly Maintenance
                    // Start from startDate on the first calculation, otherwise from the previous slot end or the current next slot start
                    if (currentNextSlotStart == null){
                    	// The stored-end case shifts the end by the difference of the two offsets.
                    	// For example, an end at 17:00 on Sunday with dayOffsetStart 08:00 and
                    	// dayOffsetEnd 17:00 gives 08:00 on Sunday.
                    	next.setTimeInMillis(scheduleEntry.getStartDate().getTime() + scheduleEntry.getDayOffsetStart());
                    } else if (scheduleEntry.getNextSlotEnd() != null){
                        // Jump to nextSlotEnd
                    	next.setTimeInMillis(scheduleEntry.getNextSlotEnd().getTime() - scheduleEntry.getDayOffsetEnd() + scheduleEntry.getDayOffsetStart());                    	
                    } else {
                        next.setTime(currentNextSlotStart);
                    }

                    // day of week of the starting point
                    DayOfWeek curDw = translateCalendarDayOfWeek(next.get(Calendar.DAY_OF_WEEK));
                    long time = next.getTimeInMillis();

                    // The full range lists every selected day, with the days before the first
                    // unselected day of the ISO week moved to the end, so a block that wraps past
                    // Sunday reads in order; {FRIDAY, SATURDAY, SUNDAY, MONDAY} gives [FRIDAY,
                    // SATURDAY, SUNDAY, MONDAY].
                    List<DayOfWeek> weeklyRange = findWeeklyRange(next, daysOfWeek, true);

                    // Find the difference between Maintenance day and the first day of the configured range
                    if (currentNextSlotStart != null) {
                        // cnt is the position of the starting weekday in that range. Starting on a
                        // Monday in the example above gives cnt 3, which moves back to Friday, the
                        // first day of the block; a weekday not in the range leaves cnt equal to
                        // the range size.
                        int cnt = 0;
                        for (DayOfWeek dw : weeklyRange) {
                            if (dw == curDw)
                                break;
                            cnt++;
                        }
                        // go back to the first day of the range
                        next.add(Calendar.DATE, -cnt);
                    } else {
                        // Go back to nearest day (above) that is included in daysOfWeek
                        if (daysOfWeek.contains(curDw))
                        {
                            int cnt = 0;
                            for (DayOfWeek dw : weeklyRange) {
                                if (dw == curDw)
                                    break;
                                cnt++;
                            }
                            // go back to the first day of the range
                            next.add(Calendar.DATE, -cnt);
                        }
                        else {
                            // Move forward to the first day of the configured range
                            while (translateCalendarDayOfWeek(next.get(Calendar.DAY_OF_WEEK)) != weeklyRange.get(0)) {
                                // Ends within six steps: weeklyRange holds every selected day and
                                // is not empty here, so its first day comes round within a week.
                                next.add(Calendar.DATE, 1);
                            }
                        }
                    }

                    // Steps whole periods of repeatCount weeks from the aligned block start. It
                    // stops once the candidate is not before the reference or its maintenance slot
                    // still has an end.
                    while (next.getTimeInMillis() < referenceTime && pred.test(new ImmutableTriple<>(next.getTimeInMillis(), referenceDate, 0))){
                        next.add(Calendar.WEEK_OF_YEAR, repeatCount);
                    }
                    // Aligning to the block start can move before the starting point; if stepping
                    // did not get past that point, the starting point itself is used.
                    if (next.getTimeInMillis() < time){
                        next.setTimeInMillis(time);
                    }
                } else if (currentNextSlotStart == null) {
                	setCalendarTime(next, scheduleEntry);
                	// Move to the nearest selected day not before the reference time
                    adjustDayInWeek(next, referenceTime, daysOfWeek, false,scheduleEntry, 0);
                } else {
                    next.setTime(currentNextSlotStart);
                	setCalendarTime(next, scheduleEntry);
                    long time = next.getTimeInMillis();
                    // Calendar numbering runs SUNDAY 1 to SATURDAY 7, so {MONDAY, WEDNESDAY} gives
                    // [2, 4]. Setting DAY_OF_WEEK to the latest selected day moves within the
                    // calendar week of the stored start, so that week is stepped past only once
                    // its last selected day is before the reference.
                    List<Integer> days = getSortedDaysAsIntList(daysOfWeek);
                    Integer maxDayOfWeek = days.get(days.size() - 1);
                    next.set(Calendar.DAY_OF_WEEK, maxDayOfWeek);

                    // Modulo equal to (repeatCount * 7) (weeks)
                    while (next.getTimeInMillis() < referenceTime && pred.test(new ImmutableTriple<>(next.getTimeInMillis(), referenceDate, 0))){
                        next.add(Calendar.WEEK_OF_YEAR, repeatCount);
                    }
                    // Back to the earliest selected weekday of the week reached. If that is before
                    // the stored start, the stored start is restored, and adjustDayInWeek then
                    // finds the next selected day after it that is not before the reference.
                    Integer minDayOfWeek = days.get(0);
                    next.set(Calendar.DAY_OF_WEEK, minDayOfWeek);
                    if (next.getTimeInMillis() < time){
                        next.setTimeInMillis(time);
                    }

                    // Move to the nearest selected day not before the reference time
                    adjustDayInWeek(next, referenceTime,daysOfWeek, false, scheduleEntry, 0);
                }
                break;
            }
            case monthly: {
                // Day in month (Monthly simple)
                Short dayInMonth = scheduleEntry.getDayInMonth();

                // Get day of week
                Set<DayOfWeek> dsOfWeek = scheduleEntry.getDaysOfWeek();
                // Monthly has three forms: days of week without a day in month (offset 0); a
                // hinted rule or task entry using the day in month as a day offset; and, for the
                // rest, days of week offset by a non-negative day in month, or a plain day of
                // month from 1 to 31.
                if (dayInMonth == null) {
                    // Daily occurrence subset for Monthly
                    if (dsOfWeek == null || dsOfWeek.isEmpty()) {
                        return null;
                    }
                    // simple recurrent rule
                    calcMonthly(scheduleEntry, repeatCount, currentNextSlotStart, next, referenceTime,
                            dsOfWeek, 0, pred);
                    break;
                } else if (isRecurrentRule){
                    if (dsOfWeek == null || dsOfWeek.isEmpty()) {
                        return null;
                    }
                    // recurrent rule
                    calcMonthly(scheduleEntry, repeatCount, currentNextSlotStart, next, referenceTime,
                            dsOfWeek, dayInMonth, pred);
                    break;
                } else {
                    if (dsOfWeek != null && !dsOfWeek.isEmpty()) {
                        if (dayInMonth < 0) {
                            return null;
                        }
                        // days of week with the day in month used as offset
                        calcMonthly(scheduleEntry, repeatCount, currentNextSlotStart, next, referenceTime, dsOfWeek, dayInMonth, pred);
                        break;
                    }
                    // A plain day of month; in shorter months it is clamped to the month's last
                    // day below.
                    if (dayInMonth < 1 || dayInMonth > 31) {
                        return null;
                    }
                    if (isMaintenance) {
                        adjustCalcForMaintenance(scheduleEntry, currentNextSlotStart, next);
                    } else {
                        if (currentNextSlotStart == null) {
                            setCalendarTime(next, scheduleEntry);
                            int curDayOfMonth = next.get(Calendar.DAY_OF_MONTH);
                            // Example with dayInMonth 31 and offset 09:00 in a 28-day February. At
                            // Feb 10 10:00, day 10 is below 31, so the day becomes min(28, 31) =
                            // 28, giving Feb 28 09:00. At Feb 28 10:00, day 28 equals the clamped
                            // day and 09:00 is past, so it moves to March and sets day 31.
                            if (curDayOfMonth > dayInMonth ||
                                    (curDayOfMonth == Math.min(next.getActualMaximum(Calendar.DAY_OF_MONTH), dayInMonth) &&
                                            next.getTimeInMillis() < referenceTime)) {
                                // Advance to next Month
                                next.add(Calendar.MONTH, 1);
                                // check for February and days less than 31
                                next.set(Calendar.DAY_OF_MONTH,
                                        Math.min(next.getActualMaximum(Calendar.DAY_OF_MONTH), dayInMonth));
                                // break since the day is the expected one
                                break;
                            }
                            // check for February and days less than 31
                            if (curDayOfMonth < dayInMonth)
                                next.set(Calendar.DAY_OF_MONTH,
                                        Math.min(next.getActualMaximum(Calendar.DAY_OF_MONTH), dayInMonth));
                            break;
                        }
                         else {
                                next.setTime(currentNextSlotStart);
                                // rebuild calendar time
                                setCalendarTime(next, scheduleEntry);
                         }
                    }
                    // check for February and days less than 31
                    next.set(Calendar.DAY_OF_MONTH,
                            Math.min(next.getActualMaximum(Calendar.DAY_OF_MONTH), dayInMonth));
                    // Modulo equal to repeatCount (month)
                    while (next.getTimeInMillis() < referenceTime  && pred.test(new ImmutableTriple<>(next.getTimeInMillis(), referenceDate, 0))) {
                        // The clamp is recomputed from the configured day after every month step,
                        // so day 31 clamped to 28 in February returns to 31 in March.
                        next.add(Calendar.MONTH, repeatCount);
                        // check for February and days less than 31
                        next.set(Calendar.DAY_OF_MONTH,
                                Math.min(next.getActualMaximum(Calendar.DAY_OF_MONTH), dayInMonth));
                    }
                }
                break;
            }
            // Both use startDate plus dayOffsetStart as their only start, and calcNextSlotByCount
            // caps them at one slot; the hour is still reset below.
            case allTime: // Fall through (Treat allTime as oneShot)
            case oneShot: {
            	next.setTimeInMillis(scheduleEntry.getStartDate().getTime() + scheduleEntry.getDayOffsetStart());
                break;
            }
            default: {
                return null;
            }
        }

        // Set the hour from the start offset
        int hour = (int) ((scheduleEntry.getDayOffsetStart()) / TimeUnit.HOURS.toMillis(1));
        // Integer division keeps whole hours only, so 34,200,000 ms (9:30) gives hour 9; the
        // minute field stays as the branch above left it.
        next.set(Calendar.HOUR_OF_DAY, hour);
        return next.getTime();
    }

    /**
     * Build the list of selected days. When not full: the consecutive selected days starting from the
     * calendar's day of week. When full: all selected days, starting with those after the first gap.
     */
    private List<DayOfWeek> findWeeklyRange(Calendar next, Set<DayOfWeek> daysOfWeek, final boolean full) {
        List<DayOfWeek> list = new LinkedList<>();
        DayOfWeek[] arr = DayOfWeek.values();

        // reply the range from the current day to the end of week and again from start of week
        if (!full){
            // Indexes use ISO values (MONDAY 1 to SUNDAY 7) into DayOfWeek.values(), unlike the
            // Calendar numbering used elsewhere here. For {FRIDAY, SATURDAY, SUNDAY, MONDAY} and a
            // Friday start, the walk goes FRIDAY to SUNDAY, wraps to MONDAY and stops at the
            // unselected TUESDAY. An unselected start day gives an empty list.
            DayOfWeek startDayOfWeek = translateCalendarDayOfWeek(next.get(Calendar.DAY_OF_WEEK));
            int startValue = startDayOfWeek.getValue();
            boolean skip = false;
            for (int i = startValue-1; i < 7; i++) { //Sunday startValue = 7
                if (!daysOfWeek.contains(arr[i])) {
                    skip = true;
                    break;
                }
                list.add(arr[i]);
            }
            // The wrap to the start of the week happens only when the run reached SUNDAY without
            // meeting an unselected day.
            if (!skip) {
                for (int i = 0; i < startValue-1; i++) {//Sunday startValue = 7
                    // check for skipped days
                    if (!daysOfWeek.contains(arr[i]))
                        break;
                    list.add(arr[i]);
                }
            }
            return list;
        }
        // add all selected days to a list
        // days before the first gap are added at the end
        List<DayOfWeek> beforeGap = new LinkedList<>();
        boolean gapFound = false;
        for (DayOfWeek dw : arr) {
            if (daysOfWeek.contains(dw)) {
                if (gapFound) {
                    list.add(dw);
                } else {
                    beforeGap.add(dw);
                }
            } else {
                gapFound = true;
            }
        }
        // For example {MONDAY, TUESDAY, FRIDAY} gives [FRIDAY, MONDAY, TUESDAY]. With all seven
        // days selected there is no gap, so the list is MONDAY to SUNDAY.
        list.addAll(beforeGap);
        return list;
    }

    /**
     * First maintenance calculations start at startDate plus dayOffsetStart, so startDate must be
     * set then; later ones continue from the stored start.
     */
    private void adjustCalcForMaintenance(ScheduleEntry scheduleEntry, Date currentNextSlotStart, Calendar next) {
        if (currentNextSlotStart == null) {
            next.setTimeInMillis(scheduleEntry.getStartDate().getTime() + scheduleEntry.getDayOffsetStart());
        } else {
            next.setTime(currentNextSlotStart);
        }
    }

    // Monthly
    private void calcMonthly(ScheduleEntry scheduleEntry,
                             Integer repeatCount, Date currentNextSlotStart,
                             Calendar next,
                             long referenceTime, Set<DayOfWeek> dsOfWeek, int daysOffset, Predicate<Triple<Long, Date, Integer>> pred) {
        // The search runs on the day before the offset: both the reference and the calendar are
        // moved back by daysOffset days, a selected weekday is found, and the offset is added back
        // before returning. For example, with daysOffset 3 and a reference on day 20, the search
        // looks for a weekday on or after day 17 and returns that day plus 3. pred lets
        // maintenance keep a slot that still has an end.
        boolean isMaintenance = scheduleEntry.getType() == ScheduleEntryType.MAINTENANCE;
        long startTime = 0;
        if (isMaintenance) {
            startTime = scheduleEntry.getStartDate().getTime() + scheduleEntry.getDayOffsetStart();
            // Raising the reference to the first configured start keeps maintenance from producing
            // a slot earlier than startDate plus dayOffsetStart.
            referenceTime = Math.max(startTime, referenceTime);
        }
        // subtract the daysOffset and do the calculation without the offset
        referenceTime -= TimeUnit.DAYS.toMillis(daysOffset);
        // trim calendar
        if (isMaintenance) {
            if (currentNextSlotStart == null) {
                next.setTimeInMillis(startTime);
            } else {
                next.setTime(currentNextSlotStart);
            }
            // subtract offset when required
            next.add(Calendar.DAY_OF_MONTH, -daysOffset);
        } else {
            if (currentNextSlotStart == null) {
                setCalendarTime(next, scheduleEntry);
                List<Integer> days = getSortedDaysAsIntList(dsOfWeek);

                // Check if there is a day hint
                DayOfWeekHint hint = scheduleEntry.getDayOfWeekHint();

                // Without a hint, the calendar goes to the earliest selected weekday of the
                // current calendar week, and adjustDayInWeek moves up to a week ahead to a
                // selected day not before the lowered reference. With a hint, adjustToHint picks
                // the hinted occurrence and tries the next month if this month's has passed.
                if (hint == null) {
                    Integer minDayOfWeek = days.get(0);
                    next.set(Calendar.DAY_OF_WEEK, minDayOfWeek);
                    adjustDayInWeek(next, referenceTime, dsOfWeek, false,scheduleEntry, daysOffset);
                } else {
                    // Monthly day hint
                    adjustToHint(next, referenceTime, hint, days, false, daysOffset, scheduleEntry);
                }
                // add offset when required
                next.add(Calendar.DAY_OF_MONTH, daysOffset);
                // The first calculation is anchored on the reference already, so month stepping is
                // skipped.
                return;
            }
            else {
                // Later calculations continue from the stored start, moved back by the offset and
                // set to the configured time of day.
                next.setTime(currentNextSlotStart);
                next.add(Calendar.DAY_OF_MONTH, -daysOffset);
                setCalendarTime(next, scheduleEntry);
            }
        }
        // timeInMillis keeps the unstepped base so the month loop below can restart from it after
        // the trial adjustments; refCal is the lowered reference in the same zone, used for the
        // same-month checks.
        long timeInMillis = next.getTimeInMillis();
        Calendar refCal = Calendar.getInstance(next.getTimeZone());
        refCal.setTimeInMillis(referenceTime);
        DayOfWeekHint hint = scheduleEntry.getDayOfWeekHint();

        // For the last hint, each pass takes the earliest last-in-month occurrence of the selected
        // weekdays that is not before the lowered reference, then adds the offset and returns. A
        // month without one steps forward by repeatCount months from the day findMinMillisOfDays
        // left the calendar on.
        if (hint == DayOfWeekHint.last) {
            int adjustment = calcHintAdjustment(hint);
            List<Integer> sortedDaysAsIntList = getSortedDaysAsIntList(dsOfWeek);
            while (true) {
                long minMillisOfDays = findMinMillisOfDays(next, adjustment, referenceTime, sortedDaysAsIntList);
                if (minMillisOfDays > 0) {
                    next.setTimeInMillis(minMillisOfDays);
                    // adjust to offset when required and add offset
                    if (minMillisOfDays + TimeUnit.DAYS.toMillis(daysOffset) >= referenceTime) {
                        next.add(Calendar.DAY_OF_MONTH, daysOffset);
                        return;
                    }
                }
                next.add(Calendar.MONTH, repeatCount);
            }
        }

        // The weekday is corrected in place only when the candidate lies in the reference's month.
        // A first maintenance calculation needs a day whose slot still has an end; other cases
        // need a selected day not before the reference. A maintenance candidate that needed no
        // correction moves to the earliest selected weekday of its calendar week.
        if (refCal.get(Calendar.YEAR) == next.get(Calendar.YEAR) &&
                refCal.get(Calendar.MONTH) == next.get(Calendar.MONTH)) {
            boolean res = adjustDayInWeek(next, referenceTime, dsOfWeek,
                    isMaintenance && currentNextSlotStart == null, scheduleEntry , daysOffset);
            if (isMaintenance && !res) {
                // Maintenance
                Integer minDayOfWeek = getSortedDaysAsIntList(dsOfWeek).get(0);
                next.set(Calendar.DAY_OF_WEEK, minDayOfWeek);
            }
        }
        // With no hint, the later search uses the first occurrence of each selected weekday in the
        // month.
        int adjustment = hint == null? 1 : calcHintAdjustment(hint);

        // The corrected candidate is accepted when it is not before the reference (or, for
        // maintenance, its slot still has an end) and it is the hinted occurrence. It must then
        // also be no earlier than startTime with the offset added and pass the weekday filter
        // below; otherwise the offset is undone and the month search follows.
        if ((next.getTimeInMillis() >= referenceTime || (isMaintenance &&
                !pred.test(new ImmutableTriple<>(next.getTimeInMillis(), refCal.getTime(),daysOffset)))) &&
                (hint == null || next.get(Calendar.DAY_OF_WEEK_IN_MONTH) == adjustment)) {
            next.add(Calendar.DAY_OF_MONTH, daysOffset);
            if (next.getTimeInMillis() >= startTime) {
                Calendar cal = Calendar.getInstance(next.getTimeZone());
                cal.setTimeInMillis(next.getTimeInMillis());
                Optional<Integer> first =
                    getSortedDaysAsIntList(dsOfWeek).stream().filter( i-> (i+daysOffset) % 8 == cal.get(Calendar.DAY_OF_WEEK)).findFirst();
                if (first.isPresent()) {
                    return;
                }
            }
            // subtract offset
            next.add(Calendar.DAY_OF_MONTH, -daysOffset);
        }

        // Captured before the reset: whether the trial day lies past the hinted occurrence, which
        // lets the month loop advance even inside the reference month.
        boolean nextDayOfWeekInMonthAfterAdjustment = adjustment < next.get(Calendar.DAY_OF_WEEK_IN_MONTH);

        // Restarts from the base so the loop steps whole months from the stored or first start
        // rather than from the trial day.
        next.setTimeInMillis(timeInMillis);

        while (next.getTimeInMillis() < referenceTime
                && pred.test(new ImmutableTriple<>(next.getTimeInMillis(), refCal.getTime(), daysOffset))
                && (repeatCount < 2 || noShiftToNextMonth(scheduleEntry, referenceTime))
                && (scheduleEntry.getNextSlotStart() != null ||
                            hint == null || nextDayOfWeekInMonthAfterAdjustment
                            || refCal.get(Calendar.YEAR) != next.get(Calendar.YEAR)
                            || refCal.get(Calendar.MONTH) != next.get(Calendar.MONTH))) {
            // Advances by repeatCount months while the base is before the reference and pred
            // allows it. For repeatCount of 2 or more, noShiftToNextMonth can hold it back. An
            // entry with a hint and no stored start stays in the reference month unless the trial
            // day already passed the hinted occurrence.
            next.add(Calendar.MONTH, repeatCount);
        }

        // Without a hint, the result is the earliest first-in-month occurrence of the selected
        // weekdays in the reached month that is not before the reference.
        if (hint == null) {
            // map to appropriate day of week
            long minMillisOfDays = findMinMillisOfDays(next, adjustment, referenceTime, getSortedDaysAsIntList(dsOfWeek));
            next.setTimeInMillis(minMillisOfDays);
        } else {
            adjustToHint(next, referenceTime, hint, getSortedDaysAsIntList(dsOfWeek), isMaintenance, daysOffset, scheduleEntry);
        }
        // add the offset
        next.add(Calendar.DAY_OF_MONTH, daysOffset);
    }

    /**
     * Returns false only when a start date, a hint and selected days are all set, no hinted
     * occurrence in the start date's month is on or after the start date, and the reference is not
     * later than one month after the start date. Any missing setting gives true. The calendar here
     * uses the JVM default zone, not the entry's zone.
     */
    private boolean noShiftToNextMonth(ScheduleEntry scheduleEntry, long referenceTime) {
        Date startDate = scheduleEntry.getStartDate();
        DayOfWeekHint dayOfWeekHint = scheduleEntry.getDayOfWeekHint();
        Set<DayOfWeek> daysOfWeek = scheduleEntry.getDaysOfWeek();
        if (startDate != null && dayOfWeekHint != null && (daysOfWeek != null && !daysOfWeek.isEmpty())) {
            Calendar first = Calendar.getInstance();
            first.setTime(startDate);
            int adjustment = calcHintAdjustment(dayOfWeekHint);
            long millis = findMinMillisOfDays(first, adjustment, startDate.getTime(), getSortedDaysAsIntList(daysOfWeek));
            if (millis != -1) {
                return true;
            } else {
                // add one month
                first.add(Calendar.MONTH, 1);
                if (referenceTime > first.getTimeInMillis()) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * A repeatUntil plus end offset that is before the reference ends the schedule with an empty
     * pair. Otherwise calcNextStartDate finds the start, and calcNextEndDate derives and checks
     * the end, which can still blank both halves.
     */
    private AbsoluteTimesPair calcNextSlotForMaintenance(ScheduleEntry scheduleEntry, Date referenceDate) {

        if (scheduleEntry.getRepeatUntil() != null &&
                new Date(scheduleEntry.getRepeatUntil().getTime() + scheduleEntry.getDayOffsetEnd()).before(referenceDate)){
            // repeatUntil has been reached, no further shifts can be produced
            return new AbsoluteTimesPair(null, null);
        }
        Date nextStartDate = calcNextStartDate(scheduleEntry, referenceDate);
        return calcNextEndDate(nextStartDate, scheduleEntry, referenceDate, 0);
    }

    /**
     * A null start returns a pair of nulls. Both halves also become null when the end is before
     * referenceDate, or when the start is at or past repeatUntil plus dayOffsetEnd, less
     * repeatUntilOffset days when that is positive. The pred in calcNextStartDate, adjustToHint
     * and adjustDayInWeek all read a null end as a candidate with no usable slot.
     */
    private AbsoluteTimesPair calcNextEndDate(Date nextStartDate,
                                              ScheduleEntry scheduleEntry, Date referenceDate, int repeatUntilOffset) {
        Date nextEndDate = null;
        if (nextStartDate != null) {
            switch (scheduleEntry.getRepeatType()) {
                case daily:// fall through
                case monthly: {
                    // Subtracting dayOffsetStart takes the start back by its offset and
                    // dayOffsetEnd then sets the end within that day. For example, offsets 08:00
                    // (28,800,000 ms) and 17:00 (61,200,000 ms) with a start at 08:00 on day D end
                    // at 17:00 on D; equal offsets give a slot of exactly one day.
                    Integer dayOffsetStart = scheduleEntry.getDayOffsetStart();
                    Integer dayOffsetEnd = scheduleEntry.getDayOffsetEnd();
                    // An end offset not after the start offset ends on the following day (e.g. start 22:00, end 02:00)
                    if (dayOffsetEnd <= dayOffsetStart)
                        nextEndDate = new Date(nextStartDate.getTime() - dayOffsetStart + dayOffsetEnd + TimeUnit.DAYS.toMillis(1));
                    else // same day
                    	nextEndDate = new Date(nextStartDate.getTime() - dayOffsetStart + dayOffsetEnd);
                    break;
                }
                case weekly: {
                    Set<DayOfWeek> daysOfWeek = scheduleEntry.getDaysOfWeek();
                    if (daysOfWeek != null && !daysOfWeek.isEmpty()) {
                        Calendar next = Calendar.getInstance();
                        if (scheduleEntry.getTimezone() != null) {
                            next.setTimeZone(TimeZone.getTimeZone(scheduleEntry.getTimezone()));
                        }
                        // Start from the slot start
                        next.setTimeInMillis(nextStartDate.getTime());
                        // move to the last of the consecutive selected days starting at the slot start
                        List<DayOfWeek> weeklyRange = findWeeklyRange(next, daysOfWeek, false);
                        // For example, a Friday start with {FRIDAY, SATURDAY, SUNDAY} gives a run
                        // of three days, so two days are added to reach Sunday.
                        next.add(Calendar.DAY_OF_MONTH, weeklyRange.size()-1);

                        // Same end rule as daily and monthly, applied to the last day of the run
                        // instead of the start day.
                        Integer doStart = scheduleEntry.getDayOffsetStart();
                        Integer doEnd = scheduleEntry.getDayOffsetEnd();

                        // An end offset not after the start offset ends on the day after the last day
                        if (doEnd <= doStart) {
                    		nextEndDate = new Date(next.getTimeInMillis() - doStart + doEnd + TimeUnit.DAYS.toMillis(1));
                    	} else { // same day
                    		nextEndDate = new Date(next.getTimeInMillis() - doStart + doEnd);
                    	}
                    }
                    break;
                }
                case oneShot:
                    // One-shot maintenance ends at the entry's getDateTime(false) value; allTime
                    // and any other type produce no end, so only their start is returned.
                    nextEndDate = scheduleEntry.getDateTime(false);
                    break;
                default:
                    // other repeat types produce no end date
                    break;
            }
            if (nextEndDate != null) {
                Calendar cal = Calendar.getInstance();
                if (scheduleEntry.getTimezone() != null) {
                    cal.setTimeZone(TimeZone.getTimeZone(scheduleEntry.getTimezone()));
                }
                // The end's hour is reset to the whole hours of dayOffsetEnd in the entry's zone,
                // matching what calcNextStartDate does to the start. cal.getTime() returns a new
                // Date, so the setTime below changes no Date held by the entry.
                cal.setTime(nextEndDate);
                int hour = (int) (scheduleEntry.getDayOffsetEnd() / TimeUnit.HOURS.toMillis(1));
                cal.set(Calendar.HOUR_OF_DAY, hour);
                nextEndDate = cal.getTime();
                // An end before the reference means the candidate has already passed, so both
                // halves are cleared and callers see no slot.
                if (referenceDate.after(nextEndDate)) {
                    nextEndDate = null;
                    nextStartDate = null;
                }
                else if (scheduleEntry.getRepeatUntil() != null){
                    // For example, repeatUntil at midnight of day U, end offset 17:00 and
                    // repeatUntilOffset 2 give a limit of 17:00 on U-2; a start at or after it
                    // yields no slot, and a later end is cut to it.
                    long time = scheduleEntry.getRepeatUntil().getTime() + scheduleEntry.getDayOffsetEnd();
                    if (repeatUntilOffset > 0){ // additional offset needed
                        time -= TimeUnit.DAYS.toMillis(repeatUntilOffset);
                    }
                    // repeatUntil has been reached, no further shifts can be produced
                    if (nextStartDate.getTime() >= time){
                        nextEndDate = null;
                        nextStartDate = null;
                    } else if (time < nextEndDate.getTime()){
                        // adjust the next end time to repeatUntil + offset
                        nextEndDate.setTime(time);
                    }
                }
            }
        }
        return new AbsoluteTimesPair(nextStartDate, nextEndDate);
    }

    /**
     * A null entry gives null, and a null reference means the current date. Types other than the
     * four listed return null; only maintenance results carry an end.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public AbsoluteTimesPair calcNextSlot(ScheduleEntry scheduleEntry, Date referenceDate) {
        if (scheduleEntry == null) return null;
        if (referenceDate == null){
            referenceDate = timeService.readCurrentDate();
        }

        switch (scheduleEntry.getType()) {
            case ONE_SHOT:
                // returns startDate, or referenceDate if startDate has passed; null when startDate is not set
                Date startDate = scheduleEntry.getStartDate();
                if (startDate == null) {
                    return null;
                } else {
                    // A one-shot start that has already passed is reported as the reference
                    // instant, so the slot counts as starting now.
                    return new AbsoluteTimesPair(
                            startDate.before(referenceDate) ? referenceDate : startDate,
                            null);
                }
            case RP_RULE:
            case TASK_SCHEDULER:
            	return new AbsoluteTimesPair(calcNextStartDate(scheduleEntry, referenceDate), null);
            case MAINTENANCE:
                return calcNextSlotForMaintenance(scheduleEntry, referenceDate);
        }
        return null;
    }

    /**
     * Lists the selected days as Calendar constants in ascending order, SUNDAY 1 to SATURDAY 7;
     * {SATURDAY, MONDAY} gives [2, 7]. The set must not be null.
     */
    private List<Integer> getSortedDaysAsIntList(Set<DayOfWeek> daysOfWeek) {
        List<Integer> days = new LinkedList<>();
        for (int i = 1; i <= 7; i++) {
            if (daysOfWeek.contains(translateCalendarDayOfWeek(i))) {
                days.add(i);
            }
        }
        return days;
    }

    /**
     * Move "next" to the nearest selected day matching the day of week hint that is not before
     * referenceTime (lowered by daysOffset, so that day plus daysOffset is not before the caller's
     * instant), looking into the following month when needed.
     */
    private void adjustToHint(Calendar next, long referenceTime, DayOfWeekHint hint, List<Integer> days,
                              boolean isMaintenance, int daysOffset, ScheduleEntry entry) {

        int adjustment = calcHintAdjustment(hint);

        long timeInMillis = next.getTimeInMillis();
        // calcMonthly lowered the reference by daysOffset, so a hinted day compares with it as its
        // offset day with the caller's instant; maintenance adds it back for its own offset checks.
        if (isMaintenance) referenceTime += TimeUnit.DAYS.toMillis(daysOffset);
        // A negative result means no hinted occurrence of any selected weekday in this month is on
        // or after the reference.
        long minMillis = findMinMillisOfDays(next, adjustment, referenceTime, days);
        if (minMillis < 0) { // no matching day found for that month
            // Maintenance first tries the current day shifted by the offset: it is kept if that
            // day is after the reference, or if its slot still has an end. Only then is the next
            // month searched.
            if (isMaintenance) {
            		// Add the offset
                    next.add(Calendar.DAY_OF_MONTH, daysOffset);
            		if (next.getTimeInMillis() > referenceTime){
                        // keep the current time without the offset
                        next.add(Calendar.DAY_OF_MONTH, -daysOffset);
                        return;
            		}
            		if (calcNextEndDate(next.getTime(), entry, new Date(referenceTime), daysOffset).getEnd() != null) {
                        // Subtract the offset
                        next.add(Calendar.DAY_OF_MONTH, -daysOffset);
                        return;
            		}
            		// Reset calendar and look into the next month
            		next.setTimeInMillis(timeInMillis);
            		next.add(Calendar.MONTH, 1);
                    minMillis = findMinMillisOfDays(next, adjustment, referenceTime, days);
            }
            else {
                // start from the next month
                next.setTimeInMillis(timeInMillis);
                next.add(Calendar.MONTH, 1);
                minMillis = findMinMillisOfDays(next, adjustment, referenceTime, days);
            }
        }
        // The calendar ends on the chosen occurrence without the offset; calcMonthly adds it
        // afterwards.
        next.setTimeInMillis(minMillis);
    }

    /**
     * For each weekday, sets the given occurrence in the calendar's current month (with adjustment
     * 0 only the weekday is set) and keeps the earliest result not before referenceTime; -1 means
     * none qualified. The calendar is left on the last weekday tried. For example, adjustment 2
     * and days [2, 4] in a month starting on a Wednesday give Monday the 13th and Wednesday the
     * 8th, so the 8th wins if it is not before the reference.
     */
    private long findMinMillisOfDays(Calendar next, int adjustment, long referenceTime, List<Integer> days) {
        long minMillis = -1;
        for (Integer day: days) {
            if (adjustment != 0)
                next.set(Calendar.DAY_OF_WEEK_IN_MONTH, adjustment); // occurrence in month (-1 = last)
            next.set(Calendar.DAY_OF_WEEK, day);
            long millis = next.getTimeInMillis();
            if (millis >= referenceTime)
                minMillis = minMillis == -1 ? millis : Math.min(minMillis, millis);
        }
        return minMillis;
    }

    /**
     * @return adjustment used in the calculation (0 by default, first 1 ... fourth 4, last -1)
     */
    private int calcHintAdjustment(DayOfWeekHint hint) {
        int adjustment = 0; // by default for simple weekly and hints
        switch (hint){
            case first:
                adjustment = 1;
                break;
            case second:
                adjustment= 2;
                break;
            case third:
                adjustment= 3;
                break;
            case fourth:
                adjustment= 4;
                break;
            case last:
                adjustment = -1;
                break;
        }
        return adjustment;
    }

    /**
     * Validate "next" day to be one of the selected ones, if not look up the nearest future
     * day within a week which is included in the list.
     * @return true if an adjustment was attempted, otherwise false
     */
    private boolean adjustDayInWeek(Calendar next, long referenceTime, Set<DayOfWeek> daysOfWeek,
                                    final boolean checkEndDate, ScheduleEntry scheduleEntry, int daysOffset) {
        // Because && binds tighter than ||, the calendar is moved when end checking is on and the
        // slot has no end, when it is off and the candidate is before referenceTime, or in either
        // mode when the weekday is not selected.
        if (checkEndDate && calcNextEndDate(next.getTime(),
                                            scheduleEntry,
                                            new Date(referenceTime),
                                            daysOffset).getEnd() == null ||
                !checkEndDate && next.getTimeInMillis() < referenceTime ||
                                            !daysOfWeek.contains(translateCalendarDayOfWeek(next.get(Calendar.DAY_OF_WEEK)))){
            // Tries the following seven days, and the first selected day passing the same mode's
            // test wins. If none does, the calendar goes back to where it was but true is still
            // returned, so true does not mean the calendar moved.
            long time = next.getTimeInMillis();
            // find the closest next day included
            for (int i=0; i <= 6; i++) {
                next.add(Calendar.DATE, 1);
                if (daysOfWeek.contains(translateCalendarDayOfWeek(next.get(Calendar.DAY_OF_WEEK))) &&
                        (    checkEndDate && calcNextEndDate(next.getTime(),
                                                             scheduleEntry,
                                                             new Date(referenceTime),
                                                             daysOffset).getEnd() != null ||
                            !checkEndDate && next.getTimeInMillis() >= referenceTime)) {
                    return true; // changed
                }
            }
            next.setTimeInMillis(time);
            return true;
        }
        return false; // not changed
    }

    /**
     * Maps Calendar's SUNDAY 1 to SATURDAY 7 numbering to DayOfWeek; any value outside SUNDAY to
     * FRIDAY, including Calendar.SATURDAY, maps to SATURDAY.
     */
    private DayOfWeek translateCalendarDayOfWeek(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return DayOfWeek.SUNDAY;
            case Calendar.MONDAY:
                return DayOfWeek.MONDAY;
            case Calendar.TUESDAY:
                return DayOfWeek.TUESDAY;
            case Calendar.WEDNESDAY:
                return DayOfWeek.WEDNESDAY;
            case Calendar.THURSDAY:
                return DayOfWeek.THURSDAY;
            case Calendar.FRIDAY:
                return DayOfWeek.FRIDAY;
            default:
                return DayOfWeek.SATURDAY;
        }
    }

    /**
     * Sets only the time of day from dayOffsetStart and zeroes seconds and milliseconds; the date
     * fields stay as they are. For example, 34,200,000 ms gives hours 9, total minutes 570 and
     * minutes 570 - 540 = 30; the hours == 0 case equals what the subtraction would give.
     */
    private void setCalendarTime(Calendar calendar, ScheduleEntry entry) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(entry.getDayOffsetStart());
        int totalMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(entry.getDayOffsetStart());
        int minutes = hours == 0 ? totalMinutes : totalMinutes - hours * 60;
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AbsoluteTimesPair> calcNextSlotByCount(ScheduleEntry entry, Date referenceDate, int cnt) {
        if (cnt < 1)
            return Collections.emptyList();
        RepeatTypeEnum repeatType = entry.getRepeatType();
        if (repeatType == RepeatTypeEnum.allTime || repeatType == RepeatTypeEnum.oneShot)
            cnt = 1;
        List<AbsoluteTimesPair> list = new LinkedList<>();
        ScheduleEntry copy = new ScheduleEntry();
        copy.update(entry);
        copy.setNextSlotStart(null);
        copy.setNextSlotEnd(null);

        while (--cnt >= 0) {
            // Work on a copy so the entry is not altered
            AbsoluteTimesPair atp = calcNextSlot(copy, referenceDate);
            if (atp == null || atp.getStart() == null)
                break;
            list.add(atp);
            // without an end the date cannot be incremented
            if (atp.getEnd() == null)
                break;
            // Storing the slot makes it the anchor for the next calculation. A reference one
            // millisecond after its end, such as 17:00:00.001 for an end at 17:00, makes that
            // stored start count as passed, so the next call yields the following slot.
            copy.setNextSlotStart(atp.getStart());
            copy.setNextSlotEnd(atp.getEnd());
            referenceDate = new Date(atp.getEnd().getTime() + 1);
        }
        return list;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public float convertToDuration(AbsoluteTimesPair atp) {
        // Returns the slot length in hours as a float, or -1 when there is no pair or no end. For
        // example, 09:00 to 11:30 is 9,000,000 ms / 3,600,000 = 2.5; the start must be set
        // whenever the end is.
        if (atp == null) return -1;
        Date end = atp.getEnd();
        if (end == null) return -1;
        return (end.getTime() - atp.getStart().getTime())/(3600f*1000);
    }

    /**
     * @return true if updated, otherwise false
     */
    public boolean updateEntryWithNextSlot(ScheduleEntry scheduleEntry) {
        // remove possible nextStart (not to remain in slot for ongoing scheduler)
        scheduleEntry.setNextSlotStart(null);
        // Because nextSlotStart was just cleared, the comparison below is against null: the result
        // is true when a start was found or the pair is null, and false only when the computed
        // start is null. Only nextSlotStart is written, and nothing is saved here.
        AbsoluteTimesPair absoluteTimesPair = calcNextSlot(scheduleEntry, timeService.readCurrentDate());
        if (absoluteTimesPair == null)
            return true;
        Date nextSlotStart = absoluteTimesPair.getStart();
        if (!Objects.equals(nextSlotStart, scheduleEntry.getNextSlotStart())) {
            scheduleEntry.setNextSlotStart(nextSlotStart);
        	return true;
        }
        return false;
    }

}
