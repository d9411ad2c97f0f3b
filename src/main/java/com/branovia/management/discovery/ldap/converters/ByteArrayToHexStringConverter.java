/*
 * Converts a byte[] attribute value to an uppercase hexadecimal string with two characters per
 * byte, for example {0x0A, (byte) 0xFF} to "0AFF".
 */
package com.branovia.management.discovery.ldap.converters;

import com.branovia.management.discovery.ldap.AttributeConverter;

import javax.xml.bind.DatatypeConverter;

public class ByteArrayToHexStringConverter implements AttributeConverter {
    @Override
    public Object convert(Object array) {
        return DatatypeConverter.printHexBinary((byte[]) array);
    }
}
