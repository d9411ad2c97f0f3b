/*
 * Maps each repeat option to a core Frequency, an optional collection of weekdays and an optional
 * display label. The first five constants go through the two-argument constructor, so their day
 * collection is null and only their label is set. The last four are all WEEKLY with a fixed
 * weekday list and a null label. Code reading this enum therefore has to handle null from either
 * getDays or getPrettyName, depending on the constant.
 */
package com.branovia.management.schedulers.utils;

import com.branovia.core.time.services.Frequency;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Collection;

import static com.branovia.core.time.services.Frequency.ALL_TIME;
import static com.branovia.core.time.services.Frequency.DAILY;
import static com.branovia.core.time.services.Frequency.MONTHLY;
import static com.branovia.core.time.services.Frequency.ONE_SHOT;
import static com.branovia.core.time.services.Frequency.WEEKLY;
import static java.time.DayOfWeek.FRIDAY;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.SATURDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.time.DayOfWeek.THURSDAY;
import static java.time.DayOfWeek.TUESDAY;
import static java.time.DayOfWeek.WEDNESDAY;

public enum RepeatTypeEnum {

  daily               (DAILY,                                                     "Daily"),
  weekly              (WEEKLY,                                                    "Weekly"),
  monthly             (MONTHLY,                                                   "Monthly"),
  oneShot             (ONE_SHOT,                                                  "Does Not Repeat"),
  allTime             (ALL_TIME,                                                  "All Time"),
  /**
   * Arrays.asList gives a fixed-size list, so adding to or removing from getDays() on these
   * constants throws UnsupportedOperationException.
   */
  weekdays            (WEEKLY,  Arrays.asList(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY), null),
  weekends            (WEEKLY,  Arrays.asList(SATURDAY, SUNDAY), null),
  weekMWF             (WEEKLY,  Arrays.asList(MONDAY, WEDNESDAY, FRIDAY), null),
  weekTT              (WEEKLY,  Arrays.asList(TUESDAY, THURSDAY), null);
  ;
  private final Frequency frequency;
  private final Collection<DayOfWeek> days;
  private final String prettyName;

  /**
   * Stores the arguments as given, so days and prettyName may each be null.
   */
  RepeatTypeEnum(Frequency frequency,Collection<DayOfWeek> days, String prettyName)
  {
    this.frequency = frequency;
    this.days = days;
    this.prettyName = prettyName;
  }

  /**
   * Delegates with a null day collection.
   */
  RepeatTypeEnum(Frequency frequency, String prettyName) {
    this(frequency, null, prettyName);
  }

  public Frequency getFrequency() {
    return frequency;
  }

  /**
   * Returns null for daily, weekly, monthly, oneShot and allTime, so callers must check before
   * iterating.
   */
  public Collection<DayOfWeek> getDays() {
    return days;
  }

  /**
   * Returns null for weekdays, weekends, weekMWF and weekTT, so display code needs its own
   * fallback for these.
   */
  public String getPrettyName() {
    return prettyName;
  }
}
