/*
 * Holds the date-time pattern used to parse and format licence key dates; instantiation is
 * blocked.
 */
package com.branovia.licence.management.collector;

/**
 * Licence key validation constants.
 *
 */
public final class LicenceKeyValueConstants {

    public static final String LICENCE_KEY_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private LicenceKeyValueConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
