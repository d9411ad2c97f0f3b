/*
 * Declares a single no-argument, no-result operation over task item scheduling.
 */
package com.branovia.management.compliance.remediation.services;

public interface TaskItemSchedulerService {
    void scheduleOrUnscheduleTaskItems();

}
