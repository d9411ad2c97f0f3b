/*
 * Gives a total order for revision strings by walking both part arrays up to the longer length and
 * returning the first non-zero part comparison.
 */
package com.branovia.vmanage.server.shared;

import java.util.Comparator;

/**
 * Orders dotted revisions ("3.8.1", "0.12") part by part, numerically where both parts are
 * numbers; a missing part counts as 0, so "3.8" equals "3.8.0".
 */
public class RevisionComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        // A null revision yields no parts, so each of its parts reads as 0 and null compares equal
        // to "0" or "0.0".
        String[] a = first == null ? new String[0] : first.trim().split("\\.");
        String[] b = second == null ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result = comparePart(x, y);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int comparePart(String x, String y) {
        try {
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        } catch (NumberFormatException e) {
            // If either part is not a plain integer, the two parts compare lexically, so "1a"
            // sorts before "2" and "x" sorts after "10".
            return x.compareTo(y);
        }
    }
}
