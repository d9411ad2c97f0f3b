/*
 * Converts between epoch-millisecond Long values and text in the pattern yyyy-MM-dd HH:mm:ss for
 * opencsv bean binding. Neither direction throws: writing falls back to an empty cell and reading
 * falls back to null.
 */
package com.branovia.reports;

import com.opencsv.bean.AbstractBeanField;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public class CsvReportDateConverter extends AbstractBeanField {
    private final FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    protected String convertToWrite(Object value) {
        if (!(value instanceof Long)) {
            return "";
        }

        try {
            long ts = (long) value;
            // Zero and negative timestamps count as unset, so they write an empty cell rather than
            // a date.
            if (ts <= 0) {
                return "";
            }

            return df.format(new Date(ts));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected Object convert(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        try {
            return df.parse(value).getTime();
        } catch (Exception e) {
            return null;
        }
    }
}
