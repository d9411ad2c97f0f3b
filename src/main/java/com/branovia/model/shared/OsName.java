/*
 * Known operating system names and versions, grouped by family, with most groups opening on a
 * broad entry such as ALL_WINDOWS or LINUX_UBUNTU before its versions. toString derives a readable
 * label from the constant name instead of storing one.
 */
package com.branovia.model.shared;

public enum OsName {
    UNKNOWN,

    // Windows related
    ALL_WINDOWS,
    WINDOWS_3_1,
    WINDOWS_95,
    WINDOWS_XP,
    WINDOWS_98,
    WINDOWS_VISTA,
    WINDOWS_7,
    WINDOWS_8,
    WINDOWS_8_1,
    WINDOWS_10,
    WINDOWS_11,
    WINDOWS_NT,
    WINDOWS_MILLENIUM,
    WINDOWS_2000,
    WINDOWS_SERVER_2003,
    WINDOWS_SERVER_2003_R2,
    WINDOWS_SERVER_2008,
    WINDOWS_SERVER_2008_R2,
    WINDOWS_SERVER_2012,
    WINDOWS_SERVER_2012_R2,
    WINDOWS_SERVER_2016,
    WINDOWS_SERVER_2019,
    WINDOWS_SERVER_2022,
    WINDOWS_SERVER_2025,

    // Linux related - General
    ALL_LINUX,

    // Linux related - Centos
    LINUX_CENTOS,
    LINUX_CENTOS_7_X,

    // Linux related - RedHat
    LINUX_RED_HAT_ENTERPRISE,
    LINUX_RED_HAT_ENTERPRISE_2_X,
    LINUX_RED_HAT_ENTERPRISE_3_X,
    LINUX_RED_HAT_ENTERPRISE_4_X,
    LINUX_RED_HAT_ENTERPRISE_5_X,
    LINUX_RED_HAT_ENTERPRISE_6_X,
    LINUX_RED_HAT_ENTERPRISE_7_X,
    LINUX_RED_HAT_ENTERPRISE_8_X,
    LINUX_RED_HAT_ENTERPRISE_9_X,

    // Linux related - Debian
    LINUX_DEBIAN,
    LINUX_DEBIAN_11,
    LINUX_DEBIAN_12,

    // Linux related - Ubuntu
    LINUX_UBUNTU,
    LINUX_UBUNTU_16_X,
    LINUX_UBUNTU_18_X,
    LINUX_UBUNTU_20_X,
    LINUX_UBUNTU_22_X,
    LINUX_UBUNTU_24_X,

    // Linux related - AlmaLinux
    ALMA_LINUX,
    ALMA_LINUX_8,
    ALMA_LINUX_9,

    // Linux related - Oracle
    LINUX_ORACLE,
    LINUX_ORACLE_9_X,
    LINUX_ORACLE_8_X,
    LINUX_ORACLE_7_X,
    LINUX_ORACLE_6_X,
    LINUX_ORACLE_5_X,

    // Linux related - Suse
    LINUX_SUSE,
    LINUX_SUSE_9,
    LINUX_SUSE_10,
    LINUX_SUSE_11,
    LINUX_SUSE_11_4,
    LINUX_SUSE_12,
    LINUX_SUSE_12_1,
    LINUX_SUSE_12_2,
    LINUX_SUSE_12_3,
    LINUX_SUSE_12_4,
    LINUX_SUSE_12_5,
    LINUX_SUSE_15,
    LINUX_SUSE_15_1,
    LINUX_SUSE_15_2,
    LINUX_SUSE_15_3,
    LINUX_SUSE_15_4,
    LINUX_SUSE_15_5,
    LINUX_SUSE_15_6,

    // Linux related - Amazon
    LINUX_AMAZON,
    LINUX_AMAZON_2,
    LINUX_AMAZON_2015_09,
    LINUX_AMAZON_2016_03,
    LINUX_AMAZON_2016_09,
    LINUX_AMAZON_2017_03,
    LINUX_AMAZON_2017_09,
    LINUX_AMAZON_2018_03,
    LINUX_AMAZON_2018_09,
    LINUX_AMAZON_2023,

    // Linux related - RockyLinux
    ROCKY_LINUX,
    ROCKY_LINUX_8_X,
    ROCKY_LINUX_9_X,

    // Solaris related
    SOLARIS,
    SOLARIS_11,
    SOLARIS_10,
    SOLARIS_9,

    // Aix related
    AIX,
    AIX_6_1,
    AIX_7_1,
    AIX_7_2,
    AIX_7_3,

    //MacOs related
    MAC,
    MAC_14;

    @Override
    public String toString() {
        String str = name();
        // Upper-cases the first character and lower-cases the rest, so
        // LINUX_RED_HAT_ENTERPRISE_7_X first becomes Linux_red_hat_enterprise_7_x. Every constant
        // name has at least one character, so substring(0, 1) cannot fail.
        str = str.substring(0, 1).toUpperCase() + str.substring(1, str.length()).toLowerCase();
        // Underscore-x becomes .x before the remaining underscores become spaces. The order
        // matters, because reversing it would leave "7 x" instead of "7.x". Worked through: Linux
        // red hat enterprise 7.x, and WINDOWS_SERVER_2012_R2 gives Windows server 2012 r2.
        return str.replace("_x", ".x").replace("_", " ");
    }
}
