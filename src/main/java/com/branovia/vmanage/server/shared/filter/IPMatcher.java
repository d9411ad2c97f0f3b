/*
 * Decides whether an IP field value satisfies a filter, trying in turn a case-insensitive
 * substring match, a wildcard prefix match, then a subnet range check; a null field never matches.
 */
package com.branovia.vmanage.server.shared.filter;

import com.google.common.base.Strings;

public class IPMatcher implements Matcher {

    @Override
    public boolean match(String filterValue, String fieldValue) {
        if (fieldValue == null) {
            return false;
        }
        fieldValue = fieldValue.trim();
        filterValue = filterValue.trim();

        if (!Strings.isNullOrEmpty(fieldValue) && fieldValue.toLowerCase().contains(filterValue.toLowerCase())) {
            return true;
        }

        int starIndex = filterValue.indexOf('*');

        if (starIndex != -1) {
            filterValue = filterValue.substring(0, starIndex);
            return fieldValue.startsWith(filterValue);
        }

        SubnetUtils su = null;
        try {
            su = new SubnetUtils(filterValue);

            if (!su.getInfo().isInRange(fieldValue)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }
}
