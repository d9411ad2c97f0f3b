package com.branovia.management.maintenancewindow;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Answers whether a window has a slot inside a fixed start/end range. The start may move forward
 * on each call, but the end never changes.
 */
public class DateRangeMwCalculator implements MaintenanceWindowCalculator {

    private MaintenanceWindowService mwService;
    private Date startTime;
    private final Date endTime;

    public DateRangeMwCalculator(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public int isInMaintenanceWindow(MaintenanceWindow mw)  {

        if (mwService == null) {
            throw new IllegalStateException("MaintenanceWindowService not initialized");
        }

        Date now = new Date();

        // This check runs first, so a range that has already ended throws instead of returning -1
        // or 1.
        if (endTime.before(now)) {
            throw new IllegalStateException("End time has to be in the future");
        }

        // The clamped value stays in the field, so later calls start from this moment rather than
        // from the start the caller gave.
        if (startTime.before(now)) {
            // Use "now" as startTime if the actual startTime is in the past
            startTime = now;
        }

        AbsoluteTimesPair times = mwService.getNextAggregatedTimeSlotFrom(mw, startTime, true);

        if (times.getStart() == null || times.getEnd() == null) {
            // There is no scheduled time for the maintenance window
            return -1;
        }
        // A slot must start at least MARGINE_TIME_MIN minutes before the end. With a 30-minute
        // margin and an end of 14:00, a slot starting at 13:31 returns 1 and one starting at 13:30
        // returns 0.
        if (times.getStart().after(DateUtils.addMinutes(endTime, -MaintenanceWindowService.MARGINE_TIME_MIN))) {
            // The maintenance window is not available during the desired time range
            return 1;
        }
        // The maintenance window is available during the desired time range.
        return 0;
    }

    @Override
    public MaintenanceWindowCalculator setMwService(MaintenanceWindowService mwService) {
        this.mwService = mwService;
        return this;
    }

}
