/*
 * Parses version strings into numeric components for ordering and matching. The constructor
 * normalizes the text and rejects anything but digits and dots, keeping the original text for
 * toString. Comparison, prefix matching, equality and hashing each rebuild the component array
 * from the normalized text through getVersionAsArray.
 */
package com.branovia.packaging;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class VlinkVersion implements Comparable<VlinkVersion>
{
    /**
     * Each prefix is checked in this order against the text left by earlier removals and stripped
     * if present; matching is case-sensitive.
     */
    private static final String[] VLINK_PREFIXES = new String[]{"vlink ", "connector ", "vlink_", "connector_"};
    private static final String ALLOWS_CHARS = ".0123456789";
    private String ver;
    private String origVer;

    public VlinkVersion(String ver)
    {
        this.origVer = ver;
        // Dashes become dots before the blank check, so 1-2-3 parses like 1.2.3, and blank text
        // stands for 0.0.0.0.
        ver = ver.replace("-", ".");
        if (StringUtils.isBlank(ver))
        {
            this.ver = "0.0.0.0";
        }
        else
        {
            for (String vp : VLINK_PREFIXES)
            {
                if (ver.startsWith(vp))
                {
                    ver = ver.substring(vp.length());
                }
            }
            // Only dots and digits may remain after prefix removal; for example vlink 1.2b throws
            // IllegalArgumentException.
            for (char c : ver.toCharArray())
            {
                if (ALLOWS_CHARS.indexOf(c) == -1)
                {
                    throw new IllegalArgumentException("Invalid chars in version! : " + ver);
                }
            }
            this.ver = ver;
        }
    }

    @Override
    public String toString()
    {
        return origVer;
    }

    /**
     * True when this version is a leading prefix of v: 1.2 against 1.2.3 gives true, 1.2.3 against
     * 1.2 gives false, and 1.2 against 1.23 gives true since 1.23 parses to 1, 2, 3.
     */
    public boolean isSuperVersion(VlinkVersion v)
    {
        if (v == null)
        {
            return false;
        }
        long[] hisArr = v.getVersionAsArray();
        long[] myArr = this.getVersionAsArray();
        if (hisArr.length < myArr.length)
        {
            return false;
        }
        int minVer = myArr.length;
        // check that the numbers are the same
        for (int i = 0; i < minVer; i++)
        {
            int compareRes = Long.compare(this.getValOrZero(myArr, i), this.getValOrZero(hisArr, i));
            if (compareRes != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Null sorts below every version; components are compared left to right, with missing ones
     * read as zero.
     */
    @Override
    public int compareTo(VlinkVersion that)
    {
        if (that == null)
        {
            return 1;
        }
        long[] hisArr = that.getVersionAsArray();
        long[] myArr = this.getVersionAsArray();
        int maxVer = Math.max(hisArr.length, myArr.length);
        for (int i = 0; i < maxVer; i++)
        {
            int compareRes = Long.compare(this.getValOrZero(myArr, i), this.getValOrZero(hisArr, i));
            if (compareRes != 0)
            {
                return compareRes;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof VlinkVersion))
        {
            return false;
        }
        VlinkVersion that = (VlinkVersion) o;
        // Compares whole component arrays, so 1.23 equals 1.2.3 because both parse to 1, 2, 3.
        return Objects.deepEquals(this.getVersionAsArray(), that.getVersionAsArray());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.getVersionAsArray());
    }

    private long getValOrZero(long[] arr, int i)
    {
        if (i < arr.length)
        {
            return arr[i];
        }
        else
        {
            return 0;
        }
    }

    private long[] getVersionAsArray()
    {
        String[] stringNumbers = this.ver.split("\\.");
        // A last segment longer than one character is split into its first digit and the rest,
        // adding one slot: 1.2.34 becomes 1, 2, 3, 4.
        int versionArrayLen = stringNumbers[stringNumbers.length - 1].length() > 1 ? (stringNumbers.length + 1) : stringNumbers.length;
        long[] numbers = new long[versionArrayLen];
        int i = 0;
        for (String s : stringNumbers)
        {
            long num = 0;
            if (!s.isEmpty())
            {
                if (i == stringNumbers.length - 1 && s.length() > 1)
                {
                    numbers[i++] = Long.parseLong(s.substring(0, 1));
                    num = Long.parseLong(s.substring(1));
                }
                else
                {
                    num = Long.parseLong(s);
                }
            }
            numbers[i++] = num;
        }
        return numbers;
    }

}
