/*
 * Orders IP address strings with null or empty ones first. Dotted numeric addresses compare by
 * numeric value, and anything else falls back to plain string order.
 */
package com.branovia.vmanage.server.shared.filter;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Comparator;

public class IpAddressComparator implements Comparator<String> {
    @Override
    public int compare(String ip1, String ip2) {
        if (Strings.isNullOrEmpty(ip1) || Strings.isNullOrEmpty(ip2)) {
            if (Strings.isNullOrEmpty(ip1) && Strings.isNullOrEmpty(ip2)) {
                return 0;
            } else if (Strings.isNullOrEmpty(ip2)) {
                return 1;
            } else if (Strings.isNullOrEmpty(ip1)) {
                return -1;
            } else {
                return 0;
            }
        }

        Long v1 = toNumeric(ip1);
        Long v2 = toNumeric(ip2);
        if (v1 != null && v2 != null) {
            return toNumeric(ip1).compareTo(toNumeric(ip2));
        } else {
            return ip1.compareTo(ip2);
        }
    }


    // Returns null when the address is not a dotted numeric one
    private Long toNumeric(String ip) {
        long resVal = 0;
        long step = 24;
        try {
            for (String item : Splitter.on(".").split(ip)) {
                resVal += Long.valueOf(item) << step;

                step -= 8;
                if (step < 0) {
                    break;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return resVal;
    }
}
