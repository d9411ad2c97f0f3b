/*
 * Parses a decimal String into a Long, such as "1024" to 1024. A non-numeric string raises
 * NumberFormatException.
 */
package com.branovia.management.discovery.ldap.converters;

import com.branovia.management.discovery.ldap.AttributeConverter;

public class StringToLongConverter implements AttributeConverter {
    @Override
    public Object convert(Object string) {
        return Long.valueOf((String)string);
    }
}
