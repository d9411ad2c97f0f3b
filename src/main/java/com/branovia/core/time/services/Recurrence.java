/*
 * Declares a fluent recurrence builder in which each configuring method returns a Recurrence, so
 * calls can chain, and next() produces the resulting Date.
 */
package com.branovia.core.time.services;

import java.time.DayOfWeek;
import java.util.Collection;
import java.util.Date;

public interface Recurrence {
    Recurrence start(Date dateCurrent);

    Recurrence from(Date startRecurrenceDate);

    Recurrence withTimeZone(String timezone);

    Recurrence until(Date dateTo);

    Recurrence interval(Integer interval);

    Recurrence byDay(Collection<DayOfWeek> daysOfWeek);

    Date next();
}
