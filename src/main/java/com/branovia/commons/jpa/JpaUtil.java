package com.branovia.commons.jpa;

/**
 * Reads the values of native query results, whose numeric type depends on the column and the
 * database (BigInteger, BigDecimal, Long, Integer...).
 */
public final class JpaUtil {

    private JpaUtil() {
    }

    /**
     * The value as a Long; null stays null.
     */
    public static Long castToLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * The value as an Integer; null stays null.
     */
    public static Integer castToInteger(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }
}
