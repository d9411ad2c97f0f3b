/*
 * Five ordered constants: first through fourth, then last.
 */
package com.branovia.management.schedulers.utils;

public enum DayOfWeekHint {
  first,second,third,fourth,last;
}
