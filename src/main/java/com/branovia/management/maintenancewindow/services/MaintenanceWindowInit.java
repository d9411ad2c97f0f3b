/*
 * Seeds a default "24/7" maintenance window when none exist, as one of the patching component
 * initialization steps. Jet agents are skipped. Otherwise the window is created in the server's
 * default time zone, credited to the system user, and saved directly. An all-time schedule entry
 * is then linked to the saved window through a schedule time and passed to the service, which
 * creates the schedule. The method is transactional, so the window and its schedule are committed
 * together.
 */
package com.branovia.management.maintenancewindow.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.PatchingComponentInitialization;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MaintenanceWindowInit implements PatchingComponentInitialization {

    private static final Logger log = LoggerFactory.getLogger(MaintenanceWindowInit.class);

    private static final String SCHEDULE_TIME_NAME = "All Times";
    private static final String MAINTENANCE_WINDOW_NAME = "24/7";
    private static final String MAINTENANCE_WINDOW_DESCRIPTION = "Default Maintenance Window";

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private SystemUserService systemUserService;

    @Override
    @Transactional
    public void init(boolean jetAgent) {
        // Jet agent initializations skip seeding entirely.
        if (jetAgent) {
            return;
        }

        // Seeding happens only on an empty table, so rerunning init never adds a second default
        // once any window exists.
        if (maintenanceWindowService.getAllMaintenanceWindows().isEmpty()) {
            //creating "24/7" maintenance window
            final TimeZone timeZone = timeService.readDefaultTimeZone();
            // This one instant serves as the window's creation time and as the schedule's start
            // and first slot start.
            final Date now = timeService.readCurrentDate();

            final MaintenanceWindow maintenanceWindow = new MaintenanceWindow(
                    MAINTENANCE_WINDOW_NAME,
                    null,
                    MAINTENANCE_WINDOW_DESCRIPTION,
                    timeZone.getID(),
                    MaintenanceWindowSource.INTERNAL);
            maintenanceWindow.setCreatedBy(systemUserService.readSystemUser());
            maintenanceWindow.setCreationTime(now);
            // The saved instance, not the unsaved object, is what gets linked to the schedule time
            // below.
            final MaintenanceWindow savedMW = maintenanceWindowService.saveDirectly(maintenanceWindow);

            // Schedule entry
            final ScheduleEntry scheduleEntry = new ScheduleEntry();
            // The allTime repeat type with both day offsets at 0 gives the default window its
            // round-the-clock schedule, starting now.
            scheduleEntry.setRepeatType(RepeatTypeEnum.allTime);
            scheduleEntry.setDayOffsetStart(0);
            scheduleEntry.setDayOffsetEnd(0);
            // The entry uses the same time zone ID as the window, so both interpret times alike.
            scheduleEntry.setTimezone(timeZone.getID());
            scheduleEntry.setNextSlotStart(now);
            scheduleEntry.setStartDate(now);
            scheduleEntry.setType(ScheduleEntryType.MAINTENANCE);

            // Schedule Time
            final ScheduleTime scheduleTime = new ScheduleTime();
            scheduleTime.setName(SCHEDULE_TIME_NAME);
            // The schedule time ties the entry to the saved window; createSchedule receives only
            // this object.
            scheduleTime.setMaintenanceWindow(savedMW);
            scheduleTime.setScheduleEntry(scheduleEntry);

            // Create Schedule
            maintenanceWindowService.createSchedule(scheduleTime);
        }
    }

    @Override
    public String name() {
        // Fixed identifier reported for this initialization step.
        return "MaintenanceWindowInit";
    }
}
