/*
 * Manages maintenance windows and their schedule times: it creates, edits and deletes them, checks
 * whether the current moment falls inside a window, and formats slots for display. Almost every
 * write ends the same way: the window's next slot is recomputed (forced), then a ChangeEvent
 * carrying the window id is published. Recomputing goes through the private
 * updateNextTimeSlotIfNeeded, which asks scheduleEntryService for each schedule entry's next slot,
 * drops slots already over, sorts the rest by start and merges the first run of overlapping slots.
 * The merged start and end are cached on the window and saved. Edits and deletes write audit
 * entries through logService, using message keys such as "mw.created" and "mw.schedentry.updated".
 */
package com.branovia.management.maintenancewindow.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.ChangeEvent;
import com.branovia.management.maintenancewindow.controlers.MaintenanceWindowConverter;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSimpleDto;
import com.branovia.management.maintenancewindow.dtos.ScheduleTimeDto;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.repositories.MaintenanceWindowRepository;
import com.branovia.management.maintenancewindow.repositories.ScheduleTimeRepository;
import com.branovia.management.schedulers.dtos.ScheduleEntryDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class MaintenanceWindowServiceImpl implements MaintenanceWindowService {

    /**
     * Computed once, when the class loads: 100 years after that moment. It stands in as the end of
     * open-ended slots and as the far edge of an "ok" response when the window checks are
     * bypassed.
     */
    private static final Date LONG_TIME_AHEAD = DateUtils.addYears(new Date(System.currentTimeMillis()), 100);
    /**
     * Used only as the start of the "ok" responses returned when the window checks are bypassed.
     */
    private static final Date LONG_TIME_AGO = new Date(946684800000L); // 1 Jan 2000

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Placeholder that convertToReadableStrings emits for an empty list or a slot that has already
     * ended.
     */
    private static final String EMPTY_TIME = "-";

    /**
     * Injected lazily, so the converter is resolved on first use; only
     * createSchedule(ScheduleTimeDto) uses it.
     */
    @Autowired
    @Lazy
    private MaintenanceWindowConverter converter;

    @Autowired
    private MaintenanceWindowRepository maintenanceWindowRepository;

    @Autowired
    private ScheduleTimeRepository scheduleTimeRepository;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private TimeService timeService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Set through setScheduleEntryService rather than field injection; used to compute and persist
     * each entry's next slot and to load and update entries in updateSchedule.
     */
    private ScheduleEntryService scheduleEntryService;


    @Autowired
    private LogService logService;


    /**
     * Decides whether deployment may run now. The properties can force a yes for every window, or,
     * when the window is null, give a fixed answer. Otherwise the cached next slot is refreshed if
     * stale, and "ok" holds from the slot start until 30 minutes before its end.
     */
    @Transactional
    @PermitAll
    public MaintenanceWindowsCheckResponse isInMaintenanceWindow(
            final MaintenanceWindow maintenanceWindow) {
        // Shortcut Date checks
        {
            // When windows are ignored, the answer is ok over the whole range from LONG_TIME_AGO
            // to LONG_TIME_AHEAD.
            if (branoviaProperties.getMaintenanceWindowsIgnore()) {
                return MaintenanceWindowsCheckResponse.ok(LONG_TIME_AGO, LONG_TIME_AHEAD);
            }

            // A missing window is allowed or refused purely by the deploy-on-missing property.
            if (maintenanceWindow == null) {
                if (branoviaProperties.getMaintenanceWindowsDeployOnMissing()) {
                    return MaintenanceWindowsCheckResponse.ok(LONG_TIME_AGO, LONG_TIME_AHEAD);
                } else {
                    return MaintenanceWindowsCheckResponse.notOk();
                }
            }
        }

        Date now = timeService.readCurrentDate();
        // Not forced: the stored slot is reused while now is still before its end; otherwise it is
        // recomputed and saved.
        MaintenanceWindow maintenanceWindowUpdate = updateNextTimeSlotIfNeeded(maintenanceWindow, null, now, false);

        final Date end = maintenanceWindowUpdate.getNextTimeSlotEnd();
        // A null end means the window has no upcoming slot at all, so deployment is refused.
        if (end == null) {
            return MaintenanceWindowsCheckResponse.notOk();
        }

        final Date start = maintenanceWindowUpdate.getNextTimeSlotStart();
        // The last 30 minutes of the slot are excluded so that work started near the end is not
        // allowed.
        Date lastSafeExecutionTime = DateUtils.addMinutes(end, -30);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Start=%s    End=%s", start, end));
        }

        // Example: slot 22:00 to 02:00. At 21:59 the answer is notOk. At 23:00 it is ok, reported
        // as 22:00 to 01:30. At 01:30 or later it is notOk again.
        if (now.before(start)) {
            return MaintenanceWindowsCheckResponse.notOk();
        } else if (now.before(lastSafeExecutionTime)) {
            return MaintenanceWindowsCheckResponse.ok(start, lastSafeExecutionTime);
        } else {
            return MaintenanceWindowsCheckResponse.notOk();
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public MaintenanceWindow getMaintenanceWindow(Long maintenanceWindowId) {
        // getOne yields a reference, so a missing id may only fail when the entity's state is
        // first read during the slot check below.
        MaintenanceWindow mw = maintenanceWindowRepository.getOne(maintenanceWindowId);
        // May write: if the cached slot has ended, it is recomputed and the window saved before
        // returning.
        mw = updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), false);
        return mw;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ScheduleTime> getScheduleTimes(MaintenanceWindow maintenanceWindow) {
        return scheduleTimeRepository.findByMaintenanceWindow(maintenanceWindow);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public int countScheduleTimesByMaintenanceWindow(MaintenanceWindow mw) {
        return scheduleTimeRepository.countScheduleTimesByMaintenanceWindow(mw);
    }

    @Override
    @Transactional
    @PermitAll
    public void updateNextTimeSlotIfNeeded(MaintenanceWindow maintenanceWindow) {
        // Unforced refresh. Any failure is logged and swallowed, so callers never see an exception
        // from this path.
        try {
            updateNextTimeSlotIfNeeded(maintenanceWindow, null, timeService.readCurrentDate(), false);
        } catch (Exception e) {
            logger.error("Updating next time slot failed", e);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public MaintenanceWindow create(final MaintenanceWindow maintenanceWindow, AppUser appUser) {
        Date now = timeService.readCurrentDate();
        maintenanceWindow.setCreatedBy(appUser);
        maintenanceWindow.setCreationTime(now);
        MaintenanceWindow mw = maintenanceWindowRepository.save(maintenanceWindow);
        logMW("mw.created", mw);

        updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToAdded(mw.getId()));
        return mw;
    }

    /**
     * Audits a window with its name, description and time zone; the message key is filled with the
     * window name.
     */
    private void logMW(final String desc, MaintenanceWindow mw) {
        String details =
                "Name = " +  mw.getName() +
                "\nDescription = " + mw.getDescription() +
                "\nTimezone = " + mw.getTimeZone();

        logService.logByCurrentUser(LogLevel.AUDIT,
                Messages.message(desc, new String[]{mw.getName()}),
                details);
    }

    /**
     * Each delta becomes a line "key = old -> new". Entries come from a HashMap, so the line order
     * is not fixed.
     */
    private void logMwOnEdit(final String desc, MaintenanceWindow mw, Map<String, Pair<Object, Object>> deltaChanges) {
        String details = "";
        for (Map.Entry<String, Pair<Object, Object>> entry : deltaChanges.entrySet()) {
            Pair<Object, Object> delta = entry.getValue();
            details = details.concat(entry.getKey() + " = " + delta.getFirst() + " -> " + delta.getSec() + "\n");
        }
        logService.logByCurrentUser(LogLevel.AUDIT,
                Messages.message(desc, new String[]{mw.getName()}),
                details);
    }

    /**
     * Full audit of a schedule time and its entry, used for updates and deletions. The entry's
     * repeat type must be non-null, because getPrettyName is called on it.
     */
    private void logSchedEntry(String desc, String mwName, ScheduleTime st) {
        ScheduleEntry se = st.getScheduleEntry();

        String details = "Maintenance Schedule Name = " + mwName +
                "\nEntry Details:" +
                "\nName = " + st.getName() +
                "\nDescription = " + st.getDescription() +
                "\nRepeat Type = " + se.getRepeatType().getPrettyName() +
                "\nFrom Date = " + se.formatDate(se.getStartDate()) +
                "\nStart Time = " + se.formatTime(se.getDayOffsetStart()) +
                "\nEnd Time = " + se.formatTime(se.getDayOffsetEnd()) +
                "\nRepeat Until = " + se.formatDate(se.getRepeatUntil()) +
                "\nScheduling = " + se.toReadableString(false);

        logService.logByCurrentUser(LogLevel.AUDIT,
                Messages.message(desc, new String[]{mwName}),
                details);
    }

    /**
     * Audit detail for a newly created schedule time. Which entry fields are included depends on
     * the repeat type, so fields that have no meaning for that type are left out.
     */
    private void logSchedEntryOnCreate(final String desc, MaintenanceWindow mw, ScheduleTime st) {
        ScheduleEntry se = st.getScheduleEntry();
        RepeatTypeEnum repeatType = se.getRepeatType();

        String details = "Maintenance Schedule Name = " + mw.getName() +
                "\nEntry Details:" +
                "\nName = " + st.getName() +
                "\nDescription = " + st.getDescription() +
                "\nRepeat Type = " + se.getRepeatType().getPrettyName();


        switch (repeatType) {
            case daily:
            case weekly:
            case monthly:
                details +=
                        "\nFrom Date = " + se.formatDate(se.getStartDate()) +
                        "\nRepeat Until = " + se.formatDate(se.getRepeatUntil()) +
                        "\nStart Time = " + se.formatTime(se.getDayOffsetStart()) +
                        "\nEnd Time = " + se.formatTime(se.getDayOffsetEnd()) +
                        "\nRepeat every = " + se.getRepeatCount() +
                        "\nScheduling = " + se.toReadableString(false);
                break;
            // One-shot entries log only their start and end times, with no date range or repeat
            // settings.
            case oneShot:
                details +=
                        "\nStart Time = " + se.formatTime(se.getDayOffsetStart()) +
                        "\nEnd Time = " + se.formatTime(se.getDayOffsetEnd());
                break;
            // All-time entries log only a start date and the repeat count, without times.
            case allTime:
                details +=
                        "\nFrom Date = " + se.formatDate(se.getStartDate()) +
                        "\nRepeat every = " + se.getRepeatCount();
                break;
            default:
                details +=
                        "\nFrom Date = " + se.formatDate(se.getStartDate()) +
                        "\nStart Time = " +  se.formatTime(se.getDayOffsetStart()) +
                        "\nEnd Time = " + se.formatTime(se.getDayOffsetEnd()) +
                        "\nRepeat Until = " + se.formatDate(se.getRepeatUntil()) +
                        "\nScheduling = " + se.toReadableString(false);
                break;
        }

        logService.logByCurrentUser(LogLevel.AUDIT,
                Messages.message(desc, new String[]{mw.getName()}),
                details);

    }

    /**
     * Records only the changed fields, then appends the entry's readable scheduling text as it
     * stands after the edit.
     */
    private void logSchedEntryOnEdit(
            final String desc, MaintenanceWindow mw, ScheduleTime st, Map<String, Pair<Object, Object>> deltaChanges)
    {
        String details = "Maintenance Schedule Name = " + mw.getName() + "\n";

        for (Map.Entry<String, Pair<Object, Object>> entry : deltaChanges.entrySet()) {
            Pair<Object, Object> delta = entry.getValue();
            details = details.concat(entry.getKey() + " = " + delta.getFirst() + " -> " + delta.getSec() + "\n");
        }

        ScheduleEntry se = st.getScheduleEntry();
        details += "Scheduling = " + se.toReadableString(false);

        logService.logByCurrentUser(LogLevel.AUDIT,
                Messages.message(desc, new String[]{mw.getName()}),
                details);
    }


    /**
     * Case-insensitive name check. A name is free when nobody uses it, or when its only holder has
     * the given id, which lets a window be saved again under its own name. A null id with one
     * match gives false, and two or more matches always give false.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean validateNameUniqueness(final String wsName, Long id) {
        List<MaintenanceWindow> msList = maintenanceWindowRepository.findByNameIgnoreCase(wsName);
        if (msList.isEmpty()) {
            return true;
        }

        if (msList.size() == 1) {
            MaintenanceWindow ms = msList.get(0);
            return ms.getId().equals(id);
        }

        return false;
    }

    /**
     * Reloads the window by the id the schedule time carries and attaches that loaded instance. It
     * forces the entry's time zone to the window's before saving, then audits, recomputes the
     * window's slot and publishes a change.
     */
    @Override
    @Transactional
    @PermitAll
    public ScheduleTime createSchedule(ScheduleTime scheduleTime) {
        MaintenanceWindow mw =
                maintenanceWindowRepository.findById(scheduleTime.getMaintenanceWindow().getId()).orElse(null);
        scheduleTime.setMaintenanceWindow(mw);
        if (!mw.getTimeZone().equals(scheduleTime.getScheduleEntry().getTimezone())) {
            scheduleTime.getScheduleEntry().setTimezone(mw.getTimeZone());
        }
        ScheduleTime savedScheduleTime = scheduleTimeRepository.save(scheduleTime);
        logSchedEntryOnCreate("mw.schedentry.created", mw, savedScheduleTime);
        updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(mw.getId()));
        return savedScheduleTime;
    }

    @Override
    @Transactional
    @PermitAll
    public void createSchedule(ScheduleTimeDto dto) {
        // Converts the DTO and delegates, so all the side effects of the entity overload apply.
        this.createSchedule(converter.convertToScheduleTime(dto));
    }

    @Override
    @Transactional
    @PermitAll
    public MaintenanceWindow saveDirectly(final MaintenanceWindow window) {
        MaintenanceWindow mw = maintenanceWindowRepository.save(window);
        updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(mw.getId()));
        return mw;
    }

    @Override
    @Transactional
    @PermitAll
    public MaintenanceWindow updateMaintenanceWindow(final MaintenanceWindow maintenanceWindow, AppUser appUser) {
        MaintenanceWindow mw = maintenanceWindowRepository.findById(maintenanceWindow.getId()).orElse(null);

        if (mw == null) {
            return null;
        }

        Map<String, Pair<Object, Object>> deltaChanges = new HashMap<>();
        if (!Objects.equals(mw.getName(), maintenanceWindow.getName())) {
            deltaChanges.put("Name", new Pair<>(mw.getName(), maintenanceWindow.getName()));
            mw.setName(maintenanceWindow.getName());
        }
        if (!Objects.equals(mw.getDescription(), maintenanceWindow.getDescription())) {
            deltaChanges.put("Description", new Pair<>(mw.getDescription(), maintenanceWindow.getDescription()));
            mw.setDescription(maintenanceWindow.getDescription());
        }
        if (!Objects.equals(mw.getTimeZone(), maintenanceWindow.getTimeZone())) {
            deltaChanges.put("Timezone", new Pair<>(mw.getTimeZone(), maintenanceWindow.getTimeZone()));
            mw.setTimeZone(maintenanceWindow.getTimeZone());
        }

        // The window's time zone, whether or not it just changed, is pushed onto every attached
        // schedule entry. The entries are changed in place and not saved here.
        List<ScheduleTime> scheduleTimes = getScheduleTimes(mw);
        for (ScheduleTime scheduleTime : scheduleTimes) {
            if (!mw.getTimeZone().equals(scheduleTime.getScheduleEntry().getTimezone())) {
                scheduleTime.getScheduleEntry().setTimezone(mw.getTimeZone());
            }
        }

        mw.setModifiedBy(appUser);
        Date now = timeService.readCurrentDate();
        mw.setModificationTime(now);
        mw = maintenanceWindowRepository.save(mw);
        // The entity is saved and stamped with the modifier even when nothing differed; only the
        // audit entry is skipped.
        if (!deltaChanges.isEmpty()) {
            logMwOnEdit("mw.updated", mw, deltaChanges);
        }
        // Forced, because a time zone change shifts every absolute slot time even when the cached
        // slot has not ended.
        updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(mw.getId()));
        return mw;
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteMaintenanceWindow(final Long id) {
        MaintenanceWindow mw = maintenanceWindowRepository.findById(id).orElse(null);
        if (null == mw) {
            throw new IllegalStateException("Maintenance window with id " + id + " was not found");
        }

        // only windows without schedule times can be deleted
        List<ScheduleTime> schedules = scheduleTimeRepository.findByMaintenanceWindow(mw);
        if (!schedules.isEmpty()) {
            throw new IllegalStateException("Cannot delete maintenance window with attached schedule times");
        }

        maintenanceWindowRepository.deleteById(id);
        logMW("mw.deleted", mw);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public MaintenanceWindow findByExternalId(String mvId) {
        return maintenanceWindowRepository.findByExternalId(mvId);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ScheduleTime> findScheduleTimeByExternalId(String id) {
        return scheduleTimeRepository.findByExternalId(id);
    }

    @Override
    @Transactional
    @PermitAll
    public void saveScheduleTimes(List<ScheduleTime> scheduleTimes) {
        for (ScheduleTime scheduleTime : scheduleTimes) {
            MaintenanceWindow maintenanceWindow = scheduleTime.getMaintenanceWindow();
            scheduleTimeRepository.save(scheduleTime);
            logSchedEntry("mw.schedentry.updated", maintenanceWindow.getName(), scheduleTime);
            updateNextTimeSlotIfNeeded(maintenanceWindow, null, timeService.readCurrentDate(), true);
            eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(maintenanceWindow.getId()));
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteScheduleTimes(List<ScheduleTime> scheduleTimes) {
        if (CollectionUtils.isEmpty(scheduleTimes)) {
            return;
        }
        // Collects one id per affected window for the single change event published at the end.
        List<Long> mwIds = new ArrayList<>(scheduleTimes.size());
        scheduleTimeRepository.deleteAll(scheduleTimes);

        // Schedule times are grouped by window, so each affected window is recomputed, forced,
        // once from its remaining schedule times. All of them are then reported in one change event.
        scheduleTimes.stream().collect(Collectors.groupingBy(ScheduleTime::getMaintenanceWindow)).forEach((mw, scheduleTimeList) -> {
            updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
            mwIds.add(mw.getId());
            scheduleTimeList.forEach(scheduleTime -> logSchedEntry("mw.schedentry.deleted", mw.getName(), scheduleTime));
        });

        // The audit entries above are written after the rows are deleted.
        eventPublisher.publishEvent(new ChangeEvent(this).setChanged(mwIds));
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteScheduleTimeByIds(List<Long> scheduleTimeIds) {
        // Ids with no matching row are simply missing from findAllById's result; an empty or null
        // list is a no-op.
        if (CollectionUtils.isEmpty(scheduleTimeIds)) {
            return;
        }
        deleteScheduleTimes(scheduleTimeRepository.findAllById(scheduleTimeIds));
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteMaintenanceWindowSchedules(Long id) {
        MaintenanceWindow mw = maintenanceWindowRepository.findById(id).orElse(null);
        if (null == mw) {
            return; // do nothing
        }
        List<ScheduleTime> schedules = scheduleTimeRepository.findByMaintenanceWindow(mw);
        if (schedules == null || schedules.isEmpty()) {
            return;
        }

        scheduleTimeRepository.deleteAll(schedules);

        schedules.forEach(st -> logSchedEntry("mw.schedentry.deleted", mw.getName(), st));
    }

    @Override
    @Transactional
    @PermitAll
    public ScheduleTime updateSchedule(final ScheduleTime scheduleTime) {
        ScheduleTime st = scheduleTimeRepository.findById(scheduleTime.getId()).orElse(null);

        if (st == null) {
            throw new IllegalStateException("Cannot find schedule time with id " + scheduleTime.getId());
        }

        //update schedule
        ScheduleEntry scheduleEntry = scheduleTime.getScheduleEntry();
        // The entry is loaded by the id from the submitted object, not from the stored schedule
        // time.
        ScheduleEntry se = scheduleEntryService.read(scheduleEntry.getId());

        if (se == null) {
            throw new IllegalStateException("Cannot find schedule entry with id " + st.getScheduleEntry().getId());
        }

        // The map returned here is added to below, so it must be mutable.
        Map<String, Pair<Object, Object>> deltaChanges = se.update(scheduleEntry);

        if (!Objects.equals(st.getName(), scheduleTime.getName())) {
            deltaChanges.put("Name", new Pair<>(st.getName(), scheduleTime.getName()));
            st.setName(scheduleTime.getName());
        }
        if (!Objects.equals(st.getDescription(), scheduleTime.getDescription())) {
            deltaChanges.put("Description", new Pair<>(st.getDescription(), scheduleTime.getDescription()));
            st.setDescription(scheduleTime.getDescription());
        }
        if (!Objects.equals(st.getNotes(), scheduleTime.getNotes())) {
            deltaChanges.put("Notes", new Pair<>(st.getNotes(), scheduleTime.getNotes()));
            st.setNotes(scheduleTime.getNotes());
        }
        // The external id is copied but not recorded as a delta, so changing it alone produces no
        // audit entry.
        if (!Objects.equals(st.getExternalId(), scheduleTime.getExternalId())) {
            st.setExternalId(scheduleTime.getExternalId());
        }

        // The window is taken from the submitted object, so the schedule time can move to another
        // window; only that target window is recomputed afterwards.
        MaintenanceWindow mw =
                maintenanceWindowRepository.findById(scheduleTime.getMaintenanceWindow().getId()).orElse(null);

        // The entry always follows the window's time zone; the recorded delta is entry zone ->
        // window zone.
        if (!Objects.equals(mw.getTimeZone(), se.getTimezone())) {
            deltaChanges.put("Maintenance Window timezone", new Pair<>(se.getTimezone(), mw.getTimeZone()));
            se.setTimezone(mw.getTimeZone());
        }

        st.setMaintenanceWindow(mw);
        // The entry returned by the service replaces the one on the schedule time before it is
        // saved.
        st.setScheduleEntry(scheduleEntryService.update(se));

        st = scheduleTimeRepository.save(st);

        if (!deltaChanges.isEmpty()) {
            logSchedEntryOnEdit("mw.schedentry.updated", mw, st, deltaChanges);
        }
        updateNextTimeSlotIfNeeded(mw, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(mw.getId()));
        return st;
    }



    @Override
    @Transactional
    @PermitAll
    public void deleteSchedule(final Long id) {
        final ScheduleTime st = scheduleTimeRepository.findById(id).orElse(null);
        if (null == st) {
            throw new IllegalStateException("Cannot find schedule time with id {} " + id);
        }

        MaintenanceWindow maintenanceWindow = st.getMaintenanceWindow();
        scheduleTimeRepository.delete(st);
        logSchedEntry("mw.schedentry.deleted", maintenanceWindow.getName(), st);

        updateNextTimeSlotIfNeeded(maintenanceWindow, null, timeService.readCurrentDate(), true);
        eventPublisher.publishEvent(new ChangeEvent(this).appendToChanged(maintenanceWindow.getId()));
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<MaintenanceWindow> getAllMaintenanceWindows() {
        return maintenanceWindowRepository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<MaintenanceWindow> getAllMaintenanceWindowsBySource(final MaintenanceWindowSource source) {
        return maintenanceWindowRepository.findAllBySourceEquals(source);
    }

    /**
     * Core slot refresh. Unless forced, a window whose cached end is still after fromDate is
     * returned untouched. Otherwise the next aggregated slot is computed and stored as the
     * window's start and end. The start and end become null when no slot lies ahead, and the
     * window is saved either way.
     */
    private MaintenanceWindow updateNextTimeSlotIfNeeded(
            final MaintenanceWindow maintenanceWindow, List<ScheduleTime> scheduleTimes, Date fromDate, boolean force) {
        logger.debug("Updating maintenance windows absolute time values");
        if (!force && maintenanceWindow.getNextTimeSlotEnd() != null
                && fromDate.before(maintenanceWindow.getNextTimeSlotEnd())) {
            return maintenanceWindow;
        }

        AbsoluteTimesPair result;

        // Every caller in this class passes null, so the schedule times are always reloaded from
        // the repository for the window.
        if (CollectionUtils.isEmpty(scheduleTimes)) {
            result = calculateTimesPair(getAbsoluteTimesSorted(maintenanceWindow, fromDate));
        } else {
            result = calculateTimesPair(getAbsoluteTimesSorted(scheduleTimes, fromDate));
        }

        maintenanceWindow.setNextTimeSlotStart(result.getStart());
        maintenanceWindow.setNextTimeSlotEnd(result.getEnd());

        // The saved instance is returned, and callers use it in place of the argument.
        return maintenanceWindowRepository.save(maintenanceWindow);
    }

    @Transactional
    @PermitAll
    @Override
    public AbsoluteTimesPair getNextAggregatedTimeSlotFrom(
            final MaintenanceWindow maintenanceWindow, final Date fromDate, final boolean force) {
        if (!force && maintenanceWindow.getNextTimeSlotEnd() != null
                && fromDate.before(maintenanceWindow.getNextTimeSlotEnd())) {
            return null;
        }

        LinkedList<AbsoluteTimesPair> allTimes = getAbsoluteTimesSorted(maintenanceWindow, fromDate);

        return calculateTimesPair(allTimes);
    }

    /**
     * Expects slots sorted by start. Starting from the first slot, it extends the end with every
     * slot that starts at or before the current end and ends at or after it. Example: 10-12,
     * 11-13, 13-14, 15-16 gives 10-14, because 15 is past 14. Since starts only grow, one pass
     * covers the whole first merged run.
     */
    private AbsoluteTimesPair calculateTimesPair(final LinkedList<AbsoluteTimesPair> allTimes) {

        if (allTimes.isEmpty()) {
            return new AbsoluteTimesPair(null, null);
        }

        // A copy, so extending the end does not alter the list's first element.
        AbsoluteTimesPair result = new AbsoluteTimesPair(allTimes.get(0));

        // extend the first slot by every slot that overlaps its current end
        for (AbsoluteTimesPair time : allTimes) {
            if (time.getStart().getTime() <= result.getEnd().getTime()
                    && time.getEnd().getTime() >= result.getEnd().getTime()) {
                result.setEnd(time.getEnd());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Aggregated Value:   Start=%s  End = %s", result.getStart(), result.getEnd()));
        }

        return result;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public LinkedList<AbsoluteTimesPair> getAbsoluteTimesSorted(MaintenanceWindow maintenanceWindow, Date fromDate) {
        List<ScheduleTime> times = scheduleTimeRepository.findByMaintenanceWindow(maintenanceWindow);
        return getAbsoluteTimesSorted(times, fromDate);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public LinkedList<AbsoluteTimesPair> getAbsoluteTimesSorted(List<ScheduleTime> times, Date fromDate) {
        LinkedList<AbsoluteTimesPair> allTimes = new LinkedList<>();

        if (CollectionUtils.isEmpty(times)) {
            return allTimes;
        }

        for (ScheduleTime scheduleTime : times) {
            AbsoluteTimesPair absoluteTimesPair = createAbsoluteTimesPair(scheduleTime, fromDate);
            if (absoluteTimesPair != null && absoluteTimesPair.getStart() != null) {
                Date end = absoluteTimesPair.getEnd();
                if (end == null) {
                    end = LONG_TIME_AHEAD;
                    absoluteTimesPair.setEnd(end);
                }
                if (absoluteTimesPair.getEnd().after(fromDate)) {
                    allTimes.add(absoluteTimesPair);
                }
            }
        }

        if (!allTimes.isEmpty()) {
            allTimes.sort((a, b) -> a.getStart().before(b.getStart()) ? -1 : 1);
            if (logger.isDebugEnabled()) {
                StringBuilder debugMsg = new StringBuilder();
                allTimes.forEach(t -> debugMsg.append(t.toString()));
                logger.debug(debugMsg.toString());
            }
        }
        return allTimes;
    }

    /**
     * Has a side effect: the entry's cached next slot is cleared, recalculated from fromDate and
     * saved, even when the result is null. Clearing first means a null result leaves no stale slot
     * on the entry.
     */
    private AbsoluteTimesPair createAbsoluteTimesPair(ScheduleTime scheduleTime, Date fromDate) {
        ScheduleEntry scheduleEntry = scheduleTime.getScheduleEntry();
        scheduleEntry.setNextSlotStart(null);
        scheduleEntry.setNextSlotEnd(null);
        AbsoluteTimesPair absoluteTimesPair = scheduleEntryService.calcNextSlot(scheduleEntry, fromDate);

        if (absoluteTimesPair != null) {
            scheduleEntry.setNextSlotStart(absoluteTimesPair.getStart());
            scheduleEntry.setNextSlotEnd(absoluteTimesPair.getEnd());
        }

        scheduleEntry = scheduleEntryService.saveUnconditionally(scheduleEntry);

        // The saved instance returned by the service replaces the entry on the schedule time.
        scheduleTime.setScheduleEntry(scheduleEntry);

        return absoluteTimesPair;
    }

    @Transactional
    @PermitAll
    public MaintenanceWindowsCheckResponse getMaintenanceWindowResponse(
            boolean isEmergencyRp,
            final MaintenanceWindow emergencyMaintenanceWindow,
            final MaintenanceWindow computerMaintenanceWindow)
    {
        MaintenanceWindowsCheckResponse response;

        if (isEmergencyRp && emergencyMaintenanceWindow != null) {
            response = isInMaintenanceWindow(emergencyMaintenanceWindow);
        } else {
            response = isInMaintenanceWindow(computerMaintenanceWindow);
        }
        return response;
    }

    @Override
    @Transactional
    @PermitAll
    public Collection<MaintenanceWindow> validateMWAttachedToComputers(final Collection<MaintenanceWindow> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }

        HashSet<MaintenanceWindow> maintenanceWindows = new HashSet<>(candidates);
        List<MaintenanceWindow> existing = maintenanceWindowRepository.validateMWsAttachedToComputers(candidates);

        maintenanceWindows.retainAll(existing);
        return maintenanceWindows;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<String> convertToReadableStrings(String timezone, List<AbsoluteTimesPair> atps) {
        if (atps == null) {
            return null;
        }
        if (atps.isEmpty()) {
            return Collections.singletonList(EMPTY_TIME);
        }

        List<String> timeSlots = new ArrayList<>(atps.size());
        // The already-ended check uses the system clock, not timeService.
        Date curr = new Date();
        FastDateFormat dateTimeFmt = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm", TimeZone.getTimeZone(timezone));

        for (AbsoluteTimesPair atp : atps) {
            String startS = (atp.getStart() == null ? "" : dateTimeFmt.format(atp.getStart()));
            final Date end = atp.getEnd();
            // An open-ended slot prints as "start to infinity" and stops the list, so later slots
            // are not shown.
            if (end == null) {
                timeSlots.add(startS + " to infinity");
                break;
            }
            // The first slot that has already ended prints as "-" and stops the list.
            if (curr.after(end)) {
                timeSlots.add(EMPTY_TIME);
                break;
            }

            String endS = dateTimeFmt.format(end);

            // omit the end date when the slot ends on the day it starts
            String[] arr = endS.split(" ");
            // For a same-day slot from 22:00 to 23:30, the end's date part matches the start's
            // prefix, so only "23:30" follows "to"; a slot ending on a later day keeps the full
            // end. A null start gives an empty prefix, so the full end is used.
            timeSlots.add(startS + " to " + (startS.startsWith(arr[0]) ? arr[1] : endS));
        }
        return timeSlots;
    }


    @Override
    @Transactional
    public void updateScheduleNameNote(Long id, String name, String notes) {
        ScheduleTime st = scheduleTimeRepository.findById(id).orElse(null);

        if (st == null) {
            throw new IllegalStateException("Cannot find schedule time with id " + id);
        }

        MaintenanceWindow mw = st.getMaintenanceWindow();

        Map<String, Pair<Object, Object>> deltaChanges = new HashMap<>();
        if (!Objects.equals(st.getName(), name)) {
            deltaChanges.put("Name", new Pair<>(st.getName(), name));
            st.setName(name);
        }

        if (!Objects.equals(st.getNotes(), notes)) {
            deltaChanges.put("Notes", new Pair<>(st.getNotes(), notes));
            st.setNotes(notes);
        }

        scheduleTimeRepository.save(st);

        if (!deltaChanges.isEmpty()) {
            logSchedEntryOnEdit("mw.schedentry.updated", mw, st, deltaChanges);
        }
    }

    @Override
    public List<MaintenanceWindowSimpleDto> getAllMaintenanceWindowIds() {
        return maintenanceWindowRepository.getAllAsSimplifiedDto();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ScheduleTimeDto> getScheduleTimes(List<Long> maintenanceWindowIds) {
        // Produces light DTOs holding only the id and the entry's start and end dates as epoch
        // milliseconds. Null dates stay null, and a schedule time without an entry gets no entry
        // DTO.
        return scheduleTimeRepository.findByMaintenanceWindowIdIn(maintenanceWindowIds).stream().
                map(st -> {
                    ScheduleTimeDto scheduleTimeDto = new ScheduleTimeDto();
                    scheduleTimeDto.setId(st.getId());
                    ScheduleEntry scheduleEntry = st.getScheduleEntry();
                    if (scheduleEntry != null) {
                        ScheduleEntryDto scheduleEntryDto = new ScheduleEntryDto();
                        scheduleEntryDto.setStartDate(scheduleEntry.getStartDate() != null ? scheduleEntry.getStartDate().getTime() : null);
                        scheduleEntryDto.setEndDate(scheduleEntry.getEndDate() != null ? scheduleEntry.getEndDate().getTime() : null);
                        scheduleTimeDto.setScheduleEntry(scheduleEntryDto);
                    }
                    return scheduleTimeDto;
                }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteMaintenanceWindowsWithSchedules(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<MaintenanceWindow> maintenanceWindows = maintenanceWindowRepository.findAllById(ids);
        if (maintenanceWindows.isEmpty()) {
            return;
        }

        List<ScheduleTime> allSchedules = scheduleTimeRepository.findByMaintenanceWindowIdIn(ids);

        deleteMaintenanceWindowsAndSchedules(maintenanceWindows, allSchedules);
    }

    @Transactional
    @PermitAll
    @Override
    public void deleteAllMaintenanceWindowsWithSchedules() {
        List<MaintenanceWindow> allWindows = maintenanceWindowRepository.findAll();
        if (allWindows.isEmpty()) {
            return;
        }

        List<ScheduleTime> allSchedules = scheduleTimeRepository.findAll();
        deleteMaintenanceWindowsAndSchedules(allWindows, allSchedules);
    }

    /**
     * Schedules are deleted and audited before their windows, matching deleteMaintenanceWindow's
     * rule that a window is not removed while schedule times are attached to it.
     */
    private void deleteMaintenanceWindowsAndSchedules(List<MaintenanceWindow> maintenanceWindows, List<ScheduleTime> schedules) {
        if (!schedules.isEmpty()) {
            scheduleTimeRepository.deleteAll(schedules);
            for (ScheduleTime st : schedules) {
                logSchedEntry("mw.schedentry.deleted", st.getMaintenanceWindow().getName(), st);
            }
        }

        maintenanceWindowRepository.deleteAll(maintenanceWindows);
        for (MaintenanceWindow mw : maintenanceWindows) {
            logMW("mw.deleted", mw);
        }
    }

    @Autowired
    public void setScheduleEntryService(final ScheduleEntryService scheduleEntryService) {
        this.scheduleEntryService = scheduleEntryService;
    }
}
