/*
 * Lists each operating system the program recognises as an enum constant, pairing a display label
 * with a push account type and a prebuilt OsInfo that holds the name, family and architecture. The
 * constructor takes those five values, keeps the label and account type as they are, and packs the
 * other three into a new OsInfo for each constant. Callers then read any constant's data through
 * its three getters. Declaration order sets ordinal() and the order of values(), so inserting or
 * moving an entry changes both.
 */
package com.branovia.model.shared;

public enum SupportingOperatingSystem {

    /**
     * The fallback entry: its label is empty, its account type is null and every OsInfo part is
     * UNKNOWN. Code that reads getAccountType() from it must handle null, unlike any other
     * constant, which all carry a non-null type.
     */
    DEFAULT("", null, OsName.UNKNOWN, OsFamily.UNKNOWN, OsArchitecture.UNKNOWN),
    /**
     * Constants that differ only in bitness share one OsName. WIN_2008_X32 and WIN_2008_X64 both
     * carry WINDOWS_SERVER_2008 and differ only in x32 against x64, so an OsName alone does not
     * single out a constant. The name and architecture together are needed.
     */
    WIN_2008_X32("Windows Server 2008 (32-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2008, OsFamily.WINDOWS, OsArchitecture.x32),
    WIN_2008_X64("Windows Server 2008 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2008, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2008_R2_X64("Windows 2008 R2 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2008_R2, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2012_X64("Windows 2012 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2012, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2012_R2_X64("Windows 2012 R2 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2012_R2, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2016_X64("Windows 2016 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2016, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2019_X64("Windows 2019 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2019, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2022_X64("Windows 2022 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2022, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_2025_X64("Windows 2025 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_SERVER_2025, OsFamily.WINDOWS, OsArchitecture.x64),
    /**
     * The only entries using the x32 architecture are the Windows ones (2008, 7, 8, 8.1 and 10).
     * All later entries use x64, sparc64 or power.
     */
    WIN_7_X32("Windows 7 (32-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_7, OsFamily.WINDOWS, OsArchitecture.x32),
    WIN_7_X64("Windows 7 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_7, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_8_X32("Windows 8 (32-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_8, OsFamily.WINDOWS, OsArchitecture.x32),
    WIN_8_X64("Windows 8 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_8, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_8_1_X32("Windows 8.1 (32-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_8_1, OsFamily.WINDOWS, OsArchitecture.x32),
    WIN_8_1_X64("Windows 8.1 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_8_1, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_10_X32("Windows 10 (32-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_10, OsFamily.WINDOWS, OsArchitecture.x32),
    WIN_10_X64("Windows 10 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_10, OsFamily.WINDOWS, OsArchitecture.x64),
    WIN_11_X64("Windows 11 (64-bit)", PushAccountType.WINDOWS, OsName.WINDOWS_11, OsFamily.WINDOWS, OsArchitecture.x64),
    /**
     * In every non-default entry the PushAccountType has the same name as the OsFamily, here LINUX
     * and LINUX. A new entry should keep the two matching so that code branching on either one
     * sees the same grouping.
     */
    RHEL_6_X64("Red Hat Enterprise Linux 6.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_RED_HAT_ENTERPRISE_6_X, OsFamily.LINUX, OsArchitecture.x64),
    RHEL_7_X64("Red Hat Enterprise Linux 7.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_RED_HAT_ENTERPRISE_7_X, OsFamily.LINUX, OsArchitecture.x64),
    RHEL_8_X64("Red Hat Enterprise Linux 8.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_RED_HAT_ENTERPRISE_8_X, OsFamily.LINUX, OsArchitecture.x64),
    RHEL_9_X64("Red Hat Enterprise Linux 9.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_RED_HAT_ENTERPRISE_9_X, OsFamily.LINUX, OsArchitecture.x64),
    UBUNTU_16_X64("Ubuntu Server 16.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_UBUNTU_16_X, OsFamily.LINUX, OsArchitecture.x64),
    UBUNTU_18_X64("Ubuntu Server 18.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_UBUNTU_18_X, OsFamily.LINUX, OsArchitecture.x64),
    UBUNTU_20_X64("Ubuntu Server 20.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_UBUNTU_20_X, OsFamily.LINUX, OsArchitecture.x64),
    UBUNTU_22_X64("Ubuntu Server 22.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_UBUNTU_22_X, OsFamily.LINUX, OsArchitecture.x64),
    UBUNTU_24_X64("Ubuntu Server 24.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_UBUNTU_24_X, OsFamily.LINUX, OsArchitecture.x64),
    DEBIAN_11_X64("Debian Linux 11 (64-bit)", PushAccountType.LINUX, OsName.LINUX_DEBIAN_11, OsFamily.LINUX, OsArchitecture.x64),
    DEBIAN_12_X64("Debian Linux 12 (64-bit)", PushAccountType.LINUX, OsName.LINUX_DEBIAN_12, OsFamily.LINUX, OsArchitecture.x64),
    CENTOS_7_X64("CentOS 7.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_CENTOS_7_X, OsFamily.LINUX, OsArchitecture.x64),
    ALMA_8_X64("AlmaLinux 8 (64-bit)", PushAccountType.LINUX, OsName.ALMA_LINUX_8, OsFamily.LINUX, OsArchitecture.x64),
    ALMA_9_X64("AlmaLinux 9 (64-bit)", PushAccountType.LINUX, OsName.ALMA_LINUX_9, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_11_4_X64("SUSE Linux Enterprise 11.4 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_11_4, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_12_1_X64("SUSE Linux Enterprise 12.1 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_12_1, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_12_2_X64("SUSE Linux Enterprise 12.2 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_12_2, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_12_3_X64("SUSE Linux Enterprise 12.3 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_12_3, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_12_4_X64("SUSE Linux Enterprise 12.4 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_12_4, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_12_5_X64("SUSE Linux Enterprise 12.5 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_12_5, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_X64("SUSE Linux Enterprise 15 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_1_X64("SUSE Linux Enterprise 15.1 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_1, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_2_X64("SUSE Linux Enterprise 15.2 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_2, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_3_X64("SUSE Linux Enterprise 15.3 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_3, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_4_X64("SUSE Linux Enterprise 15.4 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_4, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_5_X64("SUSE Linux Enterprise 15.5 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_5, OsFamily.LINUX, OsArchitecture.x64),
    SUSE_15_6_X64("SUSE Linux Enterprise 15.6 (64-bit)", PushAccountType.LINUX, OsName.LINUX_SUSE_15_6, OsFamily.LINUX, OsArchitecture.x64),
    ORACLE_5_X64("Oracle Linux Server 5.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_ORACLE_5_X, OsFamily.LINUX, OsArchitecture.x64),
    ORACLE_6_X64("Oracle Linux Server 6.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_ORACLE_6_X, OsFamily.LINUX, OsArchitecture.x64),
    ORACLE_7_X64("Oracle Linux Server 7.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_ORACLE_7_X, OsFamily.LINUX, OsArchitecture.x64),
    ORACLE_8_X64("Oracle Linux Server 8.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_ORACLE_8_X, OsFamily.LINUX, OsArchitecture.x64),
    ORACLE_9_X64("Oracle Linux Server 9.x (64-bit)", PushAccountType.LINUX, OsName.LINUX_ORACLE_9_X, OsFamily.LINUX, OsArchitecture.x64),
    /**
     * The Amazon entries split by release label, so 2015.09 and 2016.03 get separate OsName values
     * even though each is LINUX and x64.
     */
    AMAZON_LINUX_AMI_2015_09_X64("Amazon Linux AMI 2015.09 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2015_09, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2016_03_X64("Amazon Linux AMI 2016.03 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2016_03, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2016_09_X64("Amazon Linux AMI 2016.09 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2016_09, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2017_03_X64("Amazon Linux AMI 2017.03 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2017_03, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2017_09_X64("Amazon Linux AMI 2017.09 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2017_09, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2018_03_X64("Amazon Linux AMI 2018.03 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2018_03, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2018_09_X64("Amazon Linux AMI 2018.09 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2018_09, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_AMI_2_X64("Amazon Linux Release 2 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2, OsFamily.LINUX, OsArchitecture.x64),
    AMAZON_LINUX_2023_X64("Amazon Linux 2023 (64-bit)", PushAccountType.LINUX, OsName.LINUX_AMAZON_2023, OsFamily.LINUX, OsArchitecture.x64),
    ROCKY_8_X64("Rocky Linux 8.x (64-bit)", PushAccountType.LINUX, OsName.ROCKY_LINUX_8_X, OsFamily.LINUX, OsArchitecture.x64),
    ROCKY_9_X64("Rocky Linux 9.x (64-bit)", PushAccountType.LINUX, OsName.ROCKY_LINUX_9_X, OsFamily.LINUX, OsArchitecture.x64),
    /**
     * The Solaris entries are the only ones with sparc64, and the AIX entries below are the only
     * ones with power. Filtering on architecture therefore isolates these families.
     */
    SOLARIS_10_SPARC64("Solaris 10.x SPARC (64-bit)", PushAccountType.SOLARIS, OsName.SOLARIS_10, OsFamily.SOLARIS, OsArchitecture.sparc64),
    SOLARIS_11_SPARC64("Solaris 11.x SPARC (64-bit)", PushAccountType.SOLARIS, OsName.SOLARIS_11, OsFamily.SOLARIS, OsArchitecture.sparc64),
    AIX_6_1_POWER("AIX 6.1 POWER", PushAccountType.AIX, OsName.AIX_6_1, OsFamily.AIX, OsArchitecture.power),
    AIX_7_1_POWER("AIX 7.1 POWER", PushAccountType.AIX, OsName.AIX_7_1, OsFamily.AIX, OsArchitecture.power),
    AIX_7_2_POWER("AIX 7.2 POWER", PushAccountType.AIX, OsName.AIX_7_2, OsFamily.AIX, OsArchitecture.power),
    AIX_7_3_POWER("AIX 7.3 POWER", PushAccountType.AIX, OsName.AIX_7_3, OsFamily.AIX, OsArchitecture.power),
    /**
     * The semicolon after the final constant ends the list. New constants go before it, with the
     * same five-argument order the constructor expects.
     */
    MAC_14_X64("MAC 14 Sonoma (64-bit)", PushAccountType.MAC, OsName.MAC_14, OsFamily.MAC, OsArchitecture.x64);

    /**
     * The display label passed as the first argument, for example "Ubuntu Server 22.x (64-bit)"
     * for UBUNTU_22_X64, or the empty string for DEFAULT.
     */
    private final String value;
    /**
     * The push account type given per constant. It is null only for DEFAULT.
     */
    private final PushAccountType accountType;
    /**
     * Holds the name, family and architecture built in the constructor. It is not final, but
     * nothing in the enum reassigns it after construction.
     */
    private OsInfo osInfo;

    /**
     * Enum constructors run once per constant when the class is initialised, so each of the
     * constants gets exactly one OsInfo. The three OsInfo parts are not stored as separate fields;
     * they exist only inside that object.
     */
    SupportingOperatingSystem(String value, PushAccountType accountType, OsName osName, OsFamily osFamily, OsArchitecture osArchitecture) {
        this.value = value;
        this.accountType = accountType;
        // A fresh OsInfo is made for every constant, so two constants never share one object, even
        // when their name, family and architecture match.
        this.osInfo = new OsInfo();
        this.osInfo.setName(osName);
        this.osInfo.setFamily(osFamily);
        this.osInfo.setArchitecture(osArchitecture);
    }

    /**
     * Returns the label exactly as declared. It is empty for DEFAULT, so callers showing it to
     * users see a blank for that entry.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the stored type without any fallback, which gives null for DEFAULT.
     */
    public PushAccountType getAccountType() {
        return accountType;
    }

    /**
     * Returns the OsInfo object created in the constructor itself, not a copy. Any setter call on
     * the result changes what every later caller of this constant sees.
     */
    public OsInfo getOsInfo() {
        return osInfo;
    }
}
