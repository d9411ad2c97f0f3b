/*
 * Parses a char[] of decimal digits into a Long, for example {'4','2'} to 42. Other characters
 * raise NumberFormatException.
 */
package com.branovia.management.discovery.ldap.converters;

import com.branovia.management.discovery.ldap.AttributeConverter;

public class CharArrayToLongConverter implements AttributeConverter {
    @Override
    public Object convert(Object array) {
        return Long.valueOf(String.valueOf((char[]) array));
    }
}
