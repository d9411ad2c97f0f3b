/*
 * Checks how the text-number comparator orders version strings and how IPMatcher matches filter
 * text against addresses.
 */
package com.branovia.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.vmanage.server.shared.filter.IPMatcher;
import com.dalranex.utils.string.TextNumberComparator;

import org.junit.jupiter.api.Test;

/** Rules of the version comparison (installed tool versions) and of the IP filter (CIDR ranges). */
class VersionAndSubnetRulesTest {

    @Test
    void versionsCompareRunByRunWithNumbersByValue() {
        TextNumberComparator comparator = new TextNumberComparator();
        // Digit runs compare by numeric value: 10 > 9, and 007 equals 7. A longer version with an
        // equal start is greater, letter runs compare as text (b > a), and null sorts first.
        assertThat(comparator.compare("1.10", "1.9")).isPositive();
        assertThat(comparator.compare("2.0.1", "2.0")).isPositive();
        assertThat(comparator.compare("1.007", "1.7")).isZero();
        assertThat(comparator.compare("1.0b", "1.0a")).isPositive();
        assertThat(comparator.compare("1.2", null)).isPositive();
        assertThat(comparator.compare(null, "1")).isNegative();
    }

    @Test
    void ipFilterMatchesSubstringsPrefixesAndSubnetHosts() {
        IPMatcher matcher = new IPMatcher();
        // Filter text without a slash matches as a substring, and "*" matches any trailing part.
        assertThat(matcher.match("10.1.2", "10.1.2.3")).isTrue();
        assertThat(matcher.match("10.1.*", "10.1.9.9")).isTrue();
        assertThat(matcher.match("192.168.0.0/24", "192.168.0.77")).isTrue();
        assertThat(matcher.match("192.168.0.0/24", "192.168.1.77")).isFalse();
        assertThat(matcher.match("192.168.0.0/24", "192.168.0.255")).isFalse();
        assertThat(matcher.match("10.0.0.0/8", "10.200.3.4")).isTrue();
        // A prefix length above 32 and an address that is not an IP both give false instead of
        // throwing.
        assertThat(matcher.match("10.0.0.0/33", "10.0.0.1")).isFalse();
        assertThat(matcher.match("10.0.0.0/8", "not-an-ip")).isFalse();
    }
}
