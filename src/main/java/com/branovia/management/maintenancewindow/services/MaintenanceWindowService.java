package com.branovia.management.maintenancewindow.services;

import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSimpleDto;
import com.branovia.management.maintenancewindow.dtos.ScheduleTimeDto;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.model.AppUser;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * StartNowMwCalculator calls isInMaintenanceWindow with a window that may be null.
 * DateRangeMwCalculator calls getNextAggregatedTimeSlotFrom.
 */
public interface MaintenanceWindowService {
    /**
     * The margin in minutes that DateRangeMwCalculator subtracts from a range's end. A slot must
     * start no later than end minus 30 minutes.
     */
    int MARGINE_TIME_MIN = 30;

    LinkedList<AbsoluteTimesPair> getAbsoluteTimesSorted(List<ScheduleTime> scheduleTimes, Date startTime);

    MaintenanceWindowsCheckResponse getMaintenanceWindowResponse(boolean inWindow, MaintenanceWindow mw, MaintenanceWindow otherMw);

    /**
     * Check if the current time is within the maintenance window.
     *
     * @return response whose okToRun is true if the maintenance window is now and false otherwise.
     */
    MaintenanceWindowsCheckResponse isInMaintenanceWindow(MaintenanceWindow mw);

    MaintenanceWindow getMaintenanceWindow(Long mwId);

    /**
     * Get all the schedule times for the maintenance window.
     *
     * @param mw Maintenance Window
     * @return List of schedule times
     */
    List<ScheduleTime> getScheduleTimes(MaintenanceWindow mw);

    /**
     * Count the ScheduleTimes of the maintenance window.
     *
     * @param mw Maintenance Window
     * @return count of schedule times
     */
    int countScheduleTimesByMaintenanceWindow(MaintenanceWindow mw);

    /**
     * Update the next time slot of the maintenance window.
     *
     * @param mw Maintenance Window
     */
    void updateNextTimeSlotIfNeeded(MaintenanceWindow mw);

    MaintenanceWindow create(MaintenanceWindow maintenanceWindow, AppUser appUser);

    boolean validateNameUniqueness(String name, Long id);

    ScheduleTime createSchedule(ScheduleTime scheduleTime);

    void createSchedule(ScheduleTimeDto scheduleTimeDto);

    MaintenanceWindow updateMaintenanceWindow(MaintenanceWindow maintenanceWindow, AppUser appUser);

    void deleteMaintenanceWindow(Long id);

    void deleteMaintenanceWindowSchedules(Long id);

    ScheduleTime updateSchedule(ScheduleTime scheduleTime);

    void deleteSchedule(Long id);

    List<MaintenanceWindow> getAllMaintenanceWindows();

    /**
     * DateRangeMwCalculator passes true for forTaskScheduling. It reads a null start or a null end
     * in the returned pair as having no scheduled slot and returns -1.
     */
    AbsoluteTimesPair getNextAggregatedTimeSlotFrom(MaintenanceWindow mw, Date startTime, boolean forTaskScheduling);

    /**
     * Overload of the method that takes a list of schedule times. This one takes the window itself
     * and uses the same start time.
     */
    LinkedList<AbsoluteTimesPair> getAbsoluteTimesSorted(MaintenanceWindow maintenanceWindow, Date startTime);

    MaintenanceWindow saveDirectly(MaintenanceWindow mw);

    MaintenanceWindow findByExternalId(String externalId);

    List<ScheduleTime> findScheduleTimeByExternalId(String externalId);

    void saveScheduleTimes(List<ScheduleTime> scheduleTimes);

    void deleteScheduleTimes(List<ScheduleTime> scheduleTimes);

    void deleteScheduleTimeByIds(List<Long> ids);

    List<MaintenanceWindow> getAllMaintenanceWindowsBySource(MaintenanceWindowSource source);

    Collection<MaintenanceWindow> validateMWAttachedToComputers(Collection<MaintenanceWindow> maintenanceWindows);

    List<String> convertToReadableStrings(String timezone, List<AbsoluteTimesPair> absoluteTimesSorted);

    void updateScheduleNameNote(Long id, String name, String note);

    List<MaintenanceWindowSimpleDto> getAllMaintenanceWindowIds();

    List<ScheduleTimeDto> getScheduleTimes(List<Long> maintenanceWindowsIds);

    void deleteMaintenanceWindowsWithSchedules(List<Long> maintenanceWindowIds);

    void deleteAllMaintenanceWindowsWithSchedules();
}
