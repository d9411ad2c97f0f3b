/*
 * Bundles an operating system's family, architecture and name into one value behind the
 * OsProperties interface. The three fields are set only in the constructor, no method here changes
 * them, and they are the only inputs to toString, equals and hashCode, so instances holding the
 * same three field references act as one key in hash-based collections.
 */
package com.branovia.os;

import java.util.Objects;

public final class OsPropertiesImpl implements OsProperties
{
    private OsArchitecture osArchitecture;
    private OsFamily osFamily;
    private OsName osName;

    public OsPropertiesImpl(final OsFamily osFamily, final OsArchitecture osArchitecture, final OsName osName)
    {
        this.osFamily = osFamily;
        this.osArchitecture = osArchitecture;
        this.osName = osName;
    }

    @Override
    public OsArchitecture getOsArchitecture()
    {
        return osArchitecture;
    }

    @Override
    public OsFamily getOsFamily()
    {
        return osFamily;
    }

    @Override
    public OsName getOsName()
    {
        return osName;
    }

    @Override
    public String toString()
    {
        return "OsPropertiesImpl{" +
                "osArchitecture=" + osArchitecture +
                ", osFamily=" + osFamily +
                ", osName=" + osName +
                '}';
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final OsPropertiesImpl that = (OsPropertiesImpl) o;
        // Fields are compared with ==, so equality needs the very same instance in each of the
        // three fields, and a null field matches only null.
        return osArchitecture == that.osArchitecture &&
                osFamily == that.osFamily &&
                osName == that.osName;
    }

    @Override
    public int hashCode()
    {

        // Hashes exactly the fields equals checks, so equal instances get equal hash codes.
        return Objects.hash(osArchitecture, osFamily, osName);
    }
}
