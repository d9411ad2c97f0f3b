package com.branovia.es.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for log lines.
 */
public final class DatesUtils {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private DatesUtils() {
	}

	public static String toString(Date date) {
		return date == null ? "" : new SimpleDateFormat(FORMAT).format(date);
	}

	public static String toString(long timestamp) {
		return toString(new Date(timestamp));
	}

	/**
	 * The later of the two dates; a null date counts as earlier than any other.
	 */
	public static Date maxDateWithNulls(Date first, Date second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return first.after(second) ? first : second;
	}
}
