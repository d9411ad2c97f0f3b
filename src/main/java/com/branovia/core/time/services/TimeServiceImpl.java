/*
 * Reads the system clock and converts between java.util dates, java.time values and strings in
 * named time zones, as a stateless Spring component. Zone names go through TimeZone.getTimeZone,
 * which falls back to GMT for an unknown ID, and convertToLocalDate builds on localDateTime.
 */
package com.branovia.core.time.services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Default implementation of {@link TimeService}
 */
@Component
public final class TimeServiceImpl implements TimeService {

	@Override
	public Date readCurrentDate() {
		return new Date();
	}

	@Override
	public long readCurrentTimeMs() {
		return System.currentTimeMillis();
	}

	@Override
	public int getHoursUntilHourOfDay(final int targetHourOfDay) {
		final Calendar now = Calendar.getInstance();
		int hourOfDayNow = now.get(Calendar.HOUR_OF_DAY);
		// Midnight counts as hour 24; e.g. at 15:00 with target 14 the result is (9 + 13) % 24 + 1
		// = 23, and during hour 14 it is 24.
		if (hourOfDayNow == 0) {
			hourOfDayNow = 24;
		}

		// The result runs from 1 to 24, so within the target hour itself the next one is a day away.
		return (24 - hourOfDayNow + targetHourOfDay - 1) % 24 + 1;
	}

	@Override
	public LocalDateTime localDateTime(String timeZone) {
		return LocalDateTime.now(TimeZone.getTimeZone(timeZone).toZoneId());
	}

	@Override
	public Date convertToLocalDate(String timeZone, DayOfWeek dayOfWeek, int hour, int minute) {
		// Takes the current wall time in the given zone, replaces the hour and minute (seconds and
		// nanos are kept), moves to that weekday on or after today, then reads those fields in the
		// JVM default zone.
		ZonedDateTime adjust = localDateTime(timeZone).withHour(hour)
				.withMinute(minute)
				.with(TemporalAdjusters.nextOrSame(dayOfWeek))
				.atZone(ZoneId.systemDefault());
		return Date.from(adjust.toInstant());
	}

	@Override
	public Date stringToDateWithTimeZone(String date, String timeZone) throws ParseException {
		if (StringUtils.isEmpty(date)) {
			throw new IllegalArgumentException("Date cannot be an empty string");
		}
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone(timeZone));
		return df.parse(date);
	}

	@Override
	public String dateToStringWithTimeZone(Date date, String timeZone) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone(timeZone));
		return df.format(date);
	}

	@Override
	public Date dateToStringWithTimeZoneAndFormats(String date, String timeZone, String... format) {
		// Formats are tried in order and the first that parses wins; if none parses, or none is
		// given, the result is null.
		for (String f: format) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(f);
				df.setTimeZone(TimeZone.getTimeZone(timeZone));
				return df.parse(date);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	@Override
	public Date[] calculateMonthBoundaries(Date date) {
		ZoneId utcZone = ZoneId.of("UTC");
		LocalDateTime localDate = LocalDateTime.ofInstant(date.toInstant(), utcZone);

		Date[] boundaries = new Date[2];

		LocalDateTime startLocalDate = LocalDateTime.of(localDate.getYear(), localDate.getMonth(), 1, 0, 0, 0);
		// plusMonths rolls December into January of the next year; the pair is this month's start
		// and the next month's start, both at midnight UTC.
		LocalDateTime endLocalDate = startLocalDate.plusMonths(1);

		boundaries[0] = Date.from(startLocalDate.toInstant(ZoneOffset.UTC));
		boundaries[1] = Date.from(endLocalDate.toInstant(ZoneOffset.UTC));

		return boundaries;
	}

	@Override
	public TimeZone readDefaultTimeZone() {
		return TimeZone.getDefault();
	}
}
