/*
 * Turns a char[] attribute value into a String holding the same characters. Any other value type
 * fails with ClassCastException.
 */
package com.branovia.management.discovery.ldap.converters;

import com.branovia.management.discovery.ldap.AttributeConverter;

public class CharArrayToStringConverter implements AttributeConverter {
    @Override
    public Object convert(Object array) {
        return String.valueOf((char[]) array);
    }
}
