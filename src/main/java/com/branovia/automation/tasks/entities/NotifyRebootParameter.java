/*
 * Key names for the reboot-notification parameters, kept as constants so that every caller looks
 * them up by the same strings.
 */
package com.branovia.automation.tasks.entities;

public class NotifyRebootParameter {
    public static final String NOTIFY_COUNT = "notifyCount";
    public static final String TIMEOUT_MIN = "timeoutMin";
    public static final String ALLOW_CANCEL = "allowCancel";
    public static final String REBOOT_ONLY_IF_NEEDED = "rebootOnlyIfNeeded";
    public static final String COMPLETE_AUTOMATICALLY = "completeAutomatically";
    public static final String SNOOZE_MIN = "snoozeMin";
}
