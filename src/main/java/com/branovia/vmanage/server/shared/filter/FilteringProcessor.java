/*
 * Checks field values against filter values with the Matcher registered for a MatcherType:
 * substring, equals or ip. The single-value form asks one matcher. The array forms pass when any
 * filter value matches a field value, with special cases for missing or empty field values.
 */
package com.branovia.vmanage.server.shared.filter;

import com.branovia.model.shared.MatcherType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * FilteringProcessor Job: perform validation of attributes according to Filter match type
 */
public class FilteringProcessor {

    /**
     * Filled once in the static block and only read afterwards, so each matcher instance is shared
     * by every call.
     */
    private static Map<MatcherType, Matcher> matchers = new HashMap<>();

    static {
        matchers.put(MatcherType.substring, new SubstringMatcher());
        matchers.put(MatcherType.equals, new EqualsMatcher());
        matchers.put(MatcherType.ip, new IPMatcher());
    }

    public static boolean isValid(String filterValue, String fieldValue, MatcherType matcherType) {
        return matchers.get(matcherType).match(filterValue, fieldValue);
    }

    public static boolean isValid(String[] filterValues, String fieldValue, MatcherType matcherType) {
        Matcher m = matchers.get(matcherType);

        for (String filterValue : filterValues) {
            if (m.match(filterValue, fieldValue)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isValid(String[] filterValues, String[] fieldValues, MatcherType matcherType) {
        Matcher m = matchers.get(matcherType);

        // With no field values, the check passes only when there is no filter or when the filter
        // list includes the empty string.
        if ((null == fieldValues || fieldValues.length == 0)) {
            return filterValues == null || Arrays.asList(filterValues).contains("");
        }

        // Field values that are all empty strings pass whatever the filters are.
        if (isAllEmpty(fieldValues)) {
            return true;
        }

        // Empty entries are skipped, and a null filter array accepts the first non-empty value.
        // For example, filters {"a","b"} against values {"", "xb"} with substring matching pass on
        // "xb".
        for (String e : fieldValues) {
            if (e.isEmpty()) {
                continue;
            }

            if (filterValues == null) {
                return true;
            }

            for (String filterValue : filterValues) {
                if (m.match(filterValue, e)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAllEmpty(String[] list) {
        for (String e : list) {
            if (!e.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
