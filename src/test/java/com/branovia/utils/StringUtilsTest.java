/*
 * Checks StringUtils' splitting, blank-aware equality, joining, masking, hex and number
 * conversion, including null and empty inputs.
 */
package com.branovia.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    private final StringUtils util = new StringUtils();

    @Test
    void splitsCommaSeparatedValuesTrimmingEachPart() {
        // The empty part between ",," is dropped; blank or null input gives an empty result.
        assertThat(util.splitAndTrim(" first, second ,,third")).containsExactly("first", "second", "third");
        assertThat(util.splitAndTrim("  ")).isEmpty();
        assertThat(util.splitAndTrim(null)).isEmpty();
    }

    @Test
    void blankValuesCountAsEqual() {
        // Null and blank values are equal to each other; otherwise the strings must match exactly,
        // with no trimming, so "a" differs from " a".
        assertThat(util.equalsIfBlank(null, "  ")).isTrue();
        assertThat(util.equalsIfBlank("a", "a")).isTrue();
        assertThat(util.equalsIfBlank("a", " a")).isFalse();
        assertThat(util.equalsIfBlank("", "a")).isFalse();
    }

    @Test
    void formatsJoinsMasksAndConverts() {
        assertThat(util.join(Arrays.asList(1, 2, 3), String::valueOf)).isEqualTo("1,2,3");
        assertThat(util.join(Collections.<Integer>emptyList(), String::valueOf)).isEmpty();
        // A non-blank value of six characters becomes eight asterisks, so the mask does not reveal
        // the length; a blank value is returned unchanged.
        assertThat(util.maskNotEmpty("secret")).isEqualTo("********");
        assertThat(util.maskNotEmpty(" ")).isEqualTo(" ");
        // Two lowercase hex digits per byte: -1 gives ff, 10 gives 0a, 0 gives 00.
        assertThat(util.bytesToHex(new byte[] {-1, 10, 0})).isEqualTo("ff0a00");
        assertThat(util.toLong("1", "22")).containsExactly(1L, 22L);
        assertThat(util.toLong()).isEmpty();
        assertThatThrownBy(() -> util.toLong("x")).isInstanceOf(NumberFormatException.class);
        assertThat(util.toLowerCase(Arrays.asList("AbC"))).containsExactly("abc");
        assertThat(util.wrap("ab", 'x')).isEqualTo("xabx");
        assertThat(util.wrap(null, 'x')).isNull();
    }
}
