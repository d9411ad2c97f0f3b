/*
 * Exact, case-sensitive comparison of a field value with a filter value, where two nulls match and
 * one null does not.
 */
package com.branovia.vmanage.server.shared.filter;

public class EqualsMatcher implements Matcher {

    @Override
    public boolean match(String filterValue, String fieldValue) {

        if (filterValue == null && fieldValue == null) {
            return true;
        } else if (filterValue == null || fieldValue == null) {
            return false;
        }

        return fieldValue.equals(filterValue);
    }
}
