/*
 * Parses a generalized-time string by keeping the text before the first '.' and reading it as
 * yyyyMMddHHmmss in the JVM default time zone.
 */
package com.branovia.management.discovery.ldap.converters;

import com.branovia.management.discovery.ldap.AttributeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateStringToDateConverter implements AttributeConverter {
    @Override
    public Object convert(Object date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            String stringDate = (String) date;
            // A value with no '.' makes indexOf return -1, so substring throws
            // StringIndexOutOfBoundsException.
            return formatter.parse(stringDate.substring(0, stringDate.indexOf('.')));
        } catch (ParseException e) {
            throw new RuntimeException("Cannot parse date", e);
        }
    }
}
