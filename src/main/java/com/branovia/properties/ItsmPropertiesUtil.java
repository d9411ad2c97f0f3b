/*
 * Turns offset strings such as "2 hour" into absolute times counted from now. It formats each
 * result as "yyyy-MM-dd HH:mm:ss" text in the given timezone and stores it under the same key in a
 * ticket property map.
 */
package com.branovia.properties;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItsmPropertiesUtil {
    private static final Logger logger = LoggerFactory.getLogger(ItsmPropertiesUtil.class);

    public static Date getTimeForTimeOffsetProperty(String offsetValue) {
        // The value must be an integer, whitespace, then a unit, e.g. "-30 min" gives now minus 30
        // minutes. A missing unit or a non-integer count throws.
        String[] offset = offsetValue.split("\\s+");
        return Date.from(Instant.now().plus(Integer.valueOf(offset[0]), convertUnit(offset[1])));
    }

    private static ChronoUnit convertUnit(String unit) {
        // An unknown unit only logs a warning and is treated as minutes.
        ChronoUnit result = ChronoUnit.MINUTES;
        switch (unit) {
            case "min":
                result = ChronoUnit.MINUTES;
                break;
            case "hour":
                result = ChronoUnit.HOURS;
                break;
            case "day":
                result = ChronoUnit.DAYS;
                break;
            default:
                logger.warn("Probably wrong time offset unit: {}. Has to be one of: min, hour, day", unit);
        }
        return result;
    }

    public static void fillTimeOffsetProperties(Map<String,String> timeOffset, String timezone, Map<String,Object> ticketProperties) {
        for (Map.Entry<String,String> entry : timeOffset.entrySet()) {
            ticketProperties.put(entry.getKey(), convertDateToItsmString(getTimeForTimeOffsetProperty(entry.getValue()), timezone));
        }
    }

    public static String convertDateToItsmString(Date date, String timezone) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A null timezone means UTC, and TimeZone.getTimeZone maps an unrecognized name to GMT.
        df.setTimeZone(TimeZone.getTimeZone(timezone == null ? "UTC" : timezone));
        return df.format(date);
    }
}
