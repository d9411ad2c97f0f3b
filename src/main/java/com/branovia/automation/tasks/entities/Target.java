/*
 * Single-value enum naming REBOOT as a target.
 */
package com.branovia.automation.tasks.entities;

public enum Target {
    REBOOT
}
