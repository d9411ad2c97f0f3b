/*
 * Formats dates as 12-hour month/day/year text for GWT client code, using two shared static
 * patterns; a null date gives null rather than text.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Date;

public class DateTimeUtils {
	
	private DateTimeUtils() {}
	
	/**
	 * hh with the a marker gives 12-hour time, so 15:05:09 prints as 03:05:09 PM.
	 */
	private static DateTimeFormat DATE_TIME_FORMAT = DateTimeFormat.getFormat("MM/dd/yyyy hh:mm:ss a");
	private static DateTimeFormat TIME_FORMAT = DateTimeFormat.getFormat("hh:mm:ss a");
	
	public static String dateToString(Date date) {
		if (date != null) return DATE_TIME_FORMAT.format(date);
		return null;
	}
	
	public static String dateToTimeString(Date date) {
		if (date != null) return TIME_FORMAT.format(date);
		return null;
	}
}
