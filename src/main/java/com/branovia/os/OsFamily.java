/*
 * Top-level OS families, convertible to and from the group constants of OsName.
 */
package com.branovia.os;

import java.util.Collection;

import org.apache.commons.lang3.text.WordUtils;

public enum OsFamily {

    UNKNOWN,
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX,
    VMWARE_ESX,
    FREEBSD,
    MAC;

    /**
     * capitalizeFully splits words only on whitespace, so VMWARE_ESX becomes "Vmware_esx" and
     * WINDOWS becomes "Windows".
     */
    public String camelCaseName() {
        return WordUtils.capitalizeFully(name());
    }

    /**
     * Tests the ancestor chain against each group in a fixed order. For example, LINUX_SUSE_15_1
     * gives [LINUX_SUSE_15_1, LINUX_SUSE_15, LINUX_SUSE, ALL_LINUX, ALL] and so LINUX. FREEBSD has
     * no group above it, so the constant itself is tested. ALL hits no branch and returns UNKNOWN,
     * and a null argument throws NullPointerException at getHierarchyToRoot.
     */
    public static OsFamily inferOsFamilyFromOsName(OsName osName) {

        if (OsName.UNKNOWN.equals(osName)) {
            return UNKNOWN;
        }

        Collection<OsName> hierarchyToRoot = osName.getHierarchyToRoot();

        if (hierarchyToRoot.contains(OsName.ALL_LINUX)) {
            return LINUX;
        }

        if (hierarchyToRoot.contains(OsName.ALL_WINDOWS)) {
            return WINDOWS;
        }

        if (hierarchyToRoot.contains(OsName.ALL_SOLARIS)) {
            return SOLARIS;
        }

        if (hierarchyToRoot.contains(OsName.ALL_AIX)) {
            return AIX;
        }

        if (hierarchyToRoot.contains(OsName.ALL_VMWARE_ESX)) {
            return VMWARE_ESX;
        }

        if (hierarchyToRoot.contains(OsName.FREEBSD)) {
            return FREEBSD;
        }

        if (hierarchyToRoot.contains(OsName.ALL_MAC)) {
            return MAC;
        }

        return UNKNOWN;
    }

    public static OsName inferOsNameFromOsFamily(OsFamily osFamily) {

        // Each family maps to the OsName that the method above maps back to that family, so family
        // to name to family returns the input. A null argument makes the switch throw
        // NullPointerException.
        switch (osFamily) {
            case LINUX:
                return OsName.ALL_LINUX;
            case WINDOWS:
                return OsName.ALL_WINDOWS;
            case SOLARIS:
                return OsName.ALL_SOLARIS;
            case AIX:
                return OsName.ALL_AIX;
            case VMWARE_ESX:
                return OsName.ALL_VMWARE_ESX;
            case FREEBSD:
                return OsName.FREEBSD;
            case MAC:
                return OsName.ALL_MAC;
            default:
                return OsName.UNKNOWN;
        }
    }
}
