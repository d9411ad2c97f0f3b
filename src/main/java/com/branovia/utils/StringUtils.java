package com.branovia.utils;

import com.branovia.commons.GetCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

@Component
public class StringUtils {

	/**
	 * if a string is not blank, splits a string by commas.
	 * Trims the surrounding whitespace of each part.
	 * @param string may contain comma separated values. e.g. "first, second"
	 * @return the trimmed parts, e.g. ["first", "second"]; an empty list for a blank string
	 */
	public List<String> splitAndTrim(String string) {

		List<String> result = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(string)) {
			// The commons split merges adjacent commas, so "a,,b" gives two parts. A
			// whitespace-only part becomes an empty string after trim.
			for(String splited : org.apache.commons.lang3.StringUtils.split(string, ",")) {
				result.add(splited.trim());
			}
		}
		return result;
    }

    /**
     * Any two blank values count as equal, e.g. null and "  ". Otherwise the comparison is exact.
     */
    public boolean equalsIfBlank(String string1, String string2) {
		boolean equals = org.apache.commons.lang.StringUtils.isBlank(string1) && org.apache.commons.lang.StringUtils.isBlank(string2);
		if (!equals) {
			equals = Objects.equals(string1, string2);
		}
		return equals;
	}

	public List<String> toLowerCase(Collection<String> strings) {
		// Null input yields an immutable empty list. Otherwise a new mutable list is returned.
		List<String> newStrings = Collections.emptyList();
		if (strings != null) {
			newStrings = new ArrayList<>(strings.size());
			for (String string : strings) {
				newStrings.add(string.toLowerCase());
			}
		}

		return newStrings;
	}

    public boolean isBlank(String string) {
        return org.apache.commons.lang.StringUtils.isBlank(string);
    }

    /**
     * Wraps a string with a char.
     * <pre>
     * StringUtils.wrap(null, *)        = null
     * StringUtils.wrap("abx", 'x')     = "xabx"
     * StringUtils.wrap("ab", 'x')      = "xabx"
     * StringUtils.wrap("ab", 'y')      = "yaby"
     * StringUtils.wrap("abc", 'z')      = "zabcz"
     * </pre>
     *
     * @param str  the string to be wrapper, may be null
     * @param wrapChar  the char used for wrapping
     * @return the wrapped string, <code>null</code> if null String input
     */
    public String wrap(String str, char wrapChar) {

        String result = null;
        if (str != null) {
            result = wrapChar + str + wrapChar;
        }
        return result;
    }

    /**
     * <p>Left pad a String with the given pad char.</p>
     *
     * <p>The String is padded to the size of <code>size</code>.</p>
     *
     * <pre>
     * StringUtils.leftPad(null, *, *)     = null
     * StringUtils.leftPad("", 3, 'z')     = "zzz"
     * StringUtils.leftPad("bat", 3, 'z')  = "bat"
     * StringUtils.leftPad("bat", 5, 'z')  = "zzbat"
     * StringUtils.leftPad("bat", 1, 'z')  = "bat"
     * StringUtils.leftPad("bat", -1, 'z') = "bat"
     * </pre>
     *
     * @param str  the String to pad out, may be null
     * @param size  the size to pad to
     * @param padChar  the character to pad with
     * @return left padded String or original String if no padding is necessary,
     *  <code>null</code> if null String input
     */
    public String leftPad(String str, int size, char padChar) {
        return org.apache.commons.lang.StringUtils.leftPad(str, size, padChar);
    }

    /**
     * <p>Right pad a String with the given pad char.</p>
     *
     * <p>The String is padded to the size of <code>size</code>.</p>
     *
     * <pre>
     * StringUtils.rightPad(null, *, *)     = null
     * StringUtils.rightPad("", 3, 'z')     = "zzz"
     * StringUtils.rightPad("bat", 3, 'z')  = "bat"
     * StringUtils.rightPad("bat", 5, 'z')  = "batzz"
     * StringUtils.rightPad("bat", 1, 'z')  = "bat"
     * StringUtils.rightPad("bat", -1, 'z') = "bat"
     * </pre>
     *
     * @param str  the String to pad out, may be null
     * @param size  the size to pad to
     * @param padChar  the character to pad with
     * @return right padded String or original String if no padding is necessary, <code>null</code> if null String input
     */
    public String rightPad(String str, int size, char padChar) {
        return org.apache.commons.lang.StringUtils.rightPad(str, size, padChar);
    }

    /**
     * Null or empty input yields an empty array. A non-numeric entry throws NumberFormatException.
     */
    public Long[] toLong(String... strings) {
        Long[] result = new Long[0];
        if (ArrayUtils.isNotEmpty(strings)) {
            result = new Long[strings.length];
            int i = 0;
            for(String string : strings) {
                result[i++] = Long.parseLong(string);
            }
        }
        return result;
    }

    /**
     * Joins callback values with bare commas and no spaces. A null or empty list gives an empty
     * string.
     */
    public <T> String join(List<T> elements, GetCallback<String, T> getCallback) {

		String result = "";
		if (CollectionUtils.isNotEmpty(elements)) {
			StringBuilder stringBuilder = new StringBuilder();
			for (T element : elements) {
				stringBuilder.append(getCallback.getProperty(element)).append(",");
			}
			// Drops the trailing comma.
			result = stringBuilder.substring(0, stringBuilder.length() - 1);
		}
		return result;
	}

	/**
	 * Any non-blank value becomes a fixed eight asterisks, which hides its length. Blank values,
	 * including null, are returned unchanged.
	 */
	public String maskNotEmpty(String string) {
		String result = string;
		if (org.apache.commons.lang3.StringUtils.isNotBlank(string)) {
			result = "********";
		}
		return result;
	}

	public String bytesToHex(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// 0xFF maps negative bytes to 0..255, and single digits get a leading zero, e.g. byte
			// -1 gives ff and byte 10 gives 0a.
			String hex = Integer.toHexString(0xFF & hash[i]);
			if(hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
}
