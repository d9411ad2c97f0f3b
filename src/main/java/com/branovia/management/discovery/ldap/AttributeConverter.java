/*
 * Contract for turning a raw directory attribute value into a field value.
 */
package com.branovia.management.discovery.ldap;

public interface AttributeConverter {
    Object convert(Object value);
}
