/*
 * Reports whether a task may run now and, if so, when the current window began and the last time
 * at which it is safe to run. The setters return this, so the static factories build a whole
 * response in one chain.
 */
package com.branovia.management.maintenancewindow.services;

import java.util.Date;

public class MaintenanceWindowsCheckResponse {
    private boolean okToRun;
    private Date lastSafeExecutionTime;
    private Date beginExecutionTime;

    public boolean isOkToRun() {
        return okToRun;
    }

    public MaintenanceWindowsCheckResponse setOkToRun(boolean okToRun) {
        this.okToRun = okToRun;
        return this;
    }

    public Date getLastSafeExecutionTime() {
        return lastSafeExecutionTime;
    }

    public MaintenanceWindowsCheckResponse setLastSafeExecutionTime(Date lastSafeExecutionTime) {
        this.lastSafeExecutionTime = lastSafeExecutionTime;
        return this;
    }

    public Date getBeginExecutionTime() {
        return beginExecutionTime;
    }

    public MaintenanceWindowsCheckResponse setBeginExecutionTime(Date beginExecutionTime) {
        this.beginExecutionTime = beginExecutionTime;
        return this;
    }

    /**
     * A not-ok response leaves both times null, so callers must check isOkToRun before reading
     * them.
     */
    static MaintenanceWindowsCheckResponse notOk() {
        return new MaintenanceWindowsCheckResponse().setOkToRun(false);
    }

    /**
     * The window end is stored as lastSafeExecutionTime and the window begin as
     * beginExecutionTime.
     */
    static MaintenanceWindowsCheckResponse ok(Date windowBeginTime, Date windowEndTime) {
        return new MaintenanceWindowsCheckResponse().setOkToRun(true).setBeginExecutionTime(windowBeginTime).setLastSafeExecutionTime(windowEndTime);
    }
}
