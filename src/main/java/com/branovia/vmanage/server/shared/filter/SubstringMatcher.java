/*
 * Case-insensitive containment test in which a null or empty field value never matches.
 */
package com.branovia.vmanage.server.shared.filter;

import com.google.common.base.Strings;

public class SubstringMatcher implements Matcher {

    @Override
    public boolean match(String filterValue, String fieldValue) {
        return !Strings.isNullOrEmpty(fieldValue)
                && fieldValue.toLowerCase().contains(filterValue.toLowerCase());
    }
}
