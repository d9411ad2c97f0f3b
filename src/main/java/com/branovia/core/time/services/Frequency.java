/*
 * Lists repeat periods, from daily through yearly, plus one-shot and all-time.
 */
package com.branovia.core.time.services;

public enum Frequency {
    DAILY, WEEKLY, MONTHLY, YEARLY, ONE_SHOT, ALL_TIME;
}
