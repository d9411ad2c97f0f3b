/*
 * Decides whether an operating system, described by an OsInfo, is covered by this support record,
 * which holds an architecture, a family, a list of supported OS names and a package name.
 * isSupported branches on the OS family, requires the architecture check to pass, and then runs
 * that family's name check against supportedOses and the static name groups below. The Linux check
 * tries one helper per distribution, and each helper accepts names only from its own group. The
 * setters fill the state the checks read, and equality covers all four fields.
 */
package com.branovia.model.shared;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class OsSupportInfo implements Serializable {
	/**
	 * Each group is an unmodifiable view over a HashSet, so contains is a hash lookup. Every group
	 * includes the umbrella name that the checks treat as covering it, such as ALL_WINDOWS or
	 * LINUX_UBUNTU.
	 */
	public static final Collection<OsName> ALL_WINDOWS_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.ALL_WINDOWS,
				OsName.WINDOWS_3_1, OsName.WINDOWS_95, OsName.WINDOWS_XP, OsName.WINDOWS_98, OsName.WINDOWS_VISTA,
				OsName.WINDOWS_7, OsName.WINDOWS_8, OsName.WINDOWS_8_1, OsName.WINDOWS_10, OsName.WINDOWS_11,
				OsName.WINDOWS_NT, OsName.WINDOWS_MILLENIUM, OsName.WINDOWS_2000,
				OsName.WINDOWS_SERVER_2003, OsName.WINDOWS_SERVER_2003_R2, OsName.WINDOWS_SERVER_2008, OsName.WINDOWS_SERVER_2008_R2,
				OsName.WINDOWS_SERVER_2012, OsName.WINDOWS_SERVER_2012_R2, OsName.WINDOWS_SERVER_2016, OsName.WINDOWS_SERVER_2019,
					OsName.WINDOWS_SERVER_2022, OsName.WINDOWS_SERVER_2025

			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_DEBIAN_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_DEBIAN, OsName.LINUX_DEBIAN_11, OsName.LINUX_DEBIAN_12)
		)
	);

	public static final Collection<OsName> ALL_LINUX_UBUNTU_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_UBUNTU, OsName.LINUX_UBUNTU_16_X, OsName.LINUX_UBUNTU_18_X, OsName.LINUX_UBUNTU_20_X,
				OsName.LINUX_UBUNTU_22_X, OsName.LINUX_UBUNTU_24_X
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_CENTOS_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
                OsName.LINUX_CENTOS, OsName.LINUX_CENTOS_7_X)
		)
	);
	
	public static final Collection<OsName> ALL_LINUX_SUSE_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_SUSE,
				OsName.LINUX_SUSE_9,
				OsName.LINUX_SUSE_10, OsName.LINUX_SUSE_11, OsName.LINUX_SUSE_11_4, OsName.LINUX_SUSE_12,
				OsName.LINUX_SUSE_12_1, OsName.LINUX_SUSE_12_2, OsName.LINUX_SUSE_12_3, OsName.LINUX_SUSE_12_4,
				OsName.LINUX_SUSE_12_5, OsName.LINUX_SUSE_15, OsName.LINUX_SUSE_15_1, OsName.LINUX_SUSE_15_2,
				OsName.LINUX_SUSE_15_3, OsName.LINUX_SUSE_15_4, OsName.LINUX_SUSE_15_5, OsName.LINUX_SUSE_15_6
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_RED_HAT_ENTERPRISE_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_RED_HAT_ENTERPRISE,
				OsName.LINUX_RED_HAT_ENTERPRISE_2_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_3_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_4_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_5_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_6_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_7_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_8_X,
				OsName.LINUX_RED_HAT_ENTERPRISE_9_X
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_AMAZON_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_AMAZON, OsName.LINUX_AMAZON_2, OsName.LINUX_AMAZON_2015_09, OsName.LINUX_AMAZON_2016_03,
				OsName.LINUX_AMAZON_2016_09, OsName.LINUX_AMAZON_2017_03, OsName.LINUX_AMAZON_2017_09,
					OsName.LINUX_AMAZON_2018_03, OsName.LINUX_AMAZON_2018_09, OsName.LINUX_AMAZON_2023
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_ORACLE_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
				OsName.LINUX_ORACLE, OsName.LINUX_ORACLE_5_X, OsName.LINUX_ORACLE_6_X, OsName.LINUX_ORACLE_7_X,
				OsName.LINUX_ORACLE_8_X, OsName.LINUX_ORACLE_9_X
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_ALMA_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
					OsName.ALMA_LINUX_8,
					OsName.ALMA_LINUX_9,
					OsName.ALMA_LINUX
			)
		)
	);

	public static final Collection<OsName> ALL_LINUX_ROCKY_NAMES = Collections.unmodifiableCollection(
		new HashSet<>(
			Arrays.asList(
					OsName.ROCKY_LINUX,
					OsName.ROCKY_LINUX_8_X,
					OsName.ROCKY_LINUX_9_X
			)
		)
	);
	
	public static final Collection<OsName> ALL_SOLARIS_NAMES = Collections.unmodifiableCollection(
		    new HashSet<>(
		        Arrays.asList(
		            OsName.SOLARIS,
		            OsName.SOLARIS_11,
		            OsName.SOLARIS_10,
		            OsName.SOLARIS_9
		        )
		    )
		);
	
	public static final Collection<OsName> ALL_AIX_NAMES = Collections.unmodifiableCollection(
		    new HashSet<>(
		        Arrays.asList(
		            OsName.AIX,
		            OsName.AIX_7_3,
		            OsName.AIX_7_2,
		            OsName.AIX_7_1,
		            OsName.AIX_6_1
		        )
		    )
			);

	public static final Collection<OsName> ALL_MAC_NAMES = Collections.unmodifiableCollection(
		    new HashSet<>(
		        Arrays.asList(
					OsName.MAC,
					OsName.MAC_14
		        )
		    )
		);

	/**
	 * Defaults to UNKNOWN, which makes the architecture check fail unless the OS itself reports
	 * ALL.
	 */
	private OsArchitecture architecture = OsArchitecture.UNKNOWN;
	private OsFamily family = OsFamily.UNKNOWN;
	/**
	 * The default is an immutable single-element list of UNKNOWN, so calling add on it throws
	 * UnsupportedOperationException; replace the list through setSupportedOses instead.
	 */
	private List<OsName> supportedOses = Collections.singletonList(OsName.UNKNOWN);

	private String packageName;

    public void setArchitecture(OsArchitecture architecture) {
		this.architecture = architecture;
	}

	public OsFamily getFamily() {
		return family;
	}
	
	public void setFamily(OsFamily family) {
		this.family = family;
	}

	/**
	 * A null argument becomes an empty list, so the checks can call contains without a null test.
	 * Any other list is stored as given rather than copied, so later changes the caller makes to
	 * it show up here.
	 */
	public void setSupportedOses(List<OsName> supportedOses) {
		if (supportedOses == null) {
			this.supportedOses = Collections.emptyList();
		} else {
			this.supportedOses = supportedOses;
		}
	}

	public List<OsName> getSupportedOses() {
		return supportedOses;
	}

	/**
	 * Returns false for any family other than the five handled here, including UNKNOWN. For a
	 * handled family, the architecture check runs first and short-circuits. This object's family
	 * is not compared with the OS family; the checks read it only in their UNKNOWN-name rules.
	 * Example: architecture ALL, supportedOses [ALL_LINUX] and a Linux OS named LINUX_DEBIAN_12
	 * give true.
	 */
	public boolean isSupported(OsInfo osInfo) {
		boolean result = false;

		if (OsFamily.WINDOWS.equals(osInfo.getFamily())) { //Windows
			result = isSupported(osInfo.getArchitecture()) && isSupportedWindows(osInfo.getName());

		} else if (OsFamily.LINUX.equals(osInfo.getFamily())) { //Linux
			result = isSupported(osInfo.getArchitecture()) && isSupportedLinux(osInfo.getName());

		} else if (OsFamily.SOLARIS.equals(osInfo.getFamily())) { // Solaris
			result = isSupported(osInfo.getArchitecture()) && isSupportedSolaris(osInfo.getName());
			
		} else if (OsFamily.AIX.equals(osInfo.getFamily())) { // Aix
			result = isSupported(osInfo.getArchitecture()) && isSupportedAix(osInfo.getName());
		} else if (OsFamily.MAC.equals(osInfo.getFamily())) { // Mac
			result = isSupported(osInfo.getArchitecture()) && isSupportedMac(osInfo.getName());
		}
		return result;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Because && binds tighter than ||, this has four alternatives: an UNKNOWN name while this
	 * family is WINDOWS, an exactly listed name, the name ALL_WINDOWS itself, or ALL_WINDOWS
	 * listed together with any name in ALL_WINDOWS_NAMES. Example: [ALL_WINDOWS] accepts
	 * WINDOWS_10, while [WINDOWS_7] rejects it.
	 */
	private boolean isSupportedWindows(OsName osName) {
        return OsName.UNKNOWN.equals(osName) && (OsFamily.WINDOWS.equals(family)) ||
			supportedOses.contains(osName) || OsName.ALL_WINDOWS.equals(osName)
				|| supportedOses.contains(OsName.ALL_WINDOWS) && ALL_WINDOWS_NAMES.contains(osName);
	}

	/**
	 * Accepts an UNKNOWN name while this family is LINUX, the name ALL_LINUX, or any name at all
	 * once ALL_LINUX is listed; otherwise it tries each distribution helper in turn. Unlike the
	 * Windows check, it never looks the name up directly in supportedOses.
	 */
	private boolean isSupportedLinux(OsName osName) {
		return OsName.UNKNOWN.equals(osName) && OsFamily.LINUX.equals(family) ||
				OsName.ALL_LINUX.equals(osName) || supportedOses.contains(OsName.ALL_LINUX) ||
				isSupportedSuse(osName) || isSupportedRedHat(osName) || isSupportedCentos(osName) ||
				isSupportedUbuntu(osName) || isSupportedAlma(osName) || isSupportedAmazonLinux(osName) ||
				isSupportedOracle(osName) || isSupportedDebian(osName) || isSupportedRocky(osName);
	}

	/**
	 * Any name in ALL_SOLARIS_NAMES passes whatever supportedOses holds, and listing SOLARIS
	 * accepts any name. For example, [SOLARIS_10] still accepts SOLARIS_11.
	 */
	private boolean isSupportedSolaris(OsName osName) {
        return OsName.UNKNOWN.equals(osName) && (OsFamily.SOLARIS.equals(family))
				|| supportedOses.contains(OsName.SOLARIS) || ALL_SOLARIS_NAMES.contains(osName);
	}

	/**
	 * Has the same shape as the Solaris check: any name in ALL_AIX_NAMES passes, and listing AIX
	 * accepts any name.
	 */
	private boolean isSupportedAix(OsName osName) {
        return OsName.UNKNOWN.equals(osName) && (OsFamily.AIX.equals(family))
				|| supportedOses.contains(OsName.AIX) || ALL_AIX_NAMES.contains(osName);
	}

	/**
	 * The distribution helpers share one pattern. The name must belong to the group, and it then
	 * passes if it is listed exactly, if the group's umbrella name is listed, or if it is the
	 * umbrella name itself. Example: [LINUX_SUSE_12] accepts LINUX_SUSE_12 and LINUX_SUSE but
	 * rejects LINUX_SUSE_15.
	 */
	private boolean isSupportedSuse(OsName osName) {
		return ALL_LINUX_SUSE_NAMES.contains(osName) &&
				(supportedOses.contains(osName) || supportedOses.contains(OsName.LINUX_SUSE)
						|| OsName.LINUX_SUSE.equals(osName));
	}

	private boolean isSupportedRedHat(OsName osName) {
		return ALL_LINUX_RED_HAT_ENTERPRISE_NAMES.contains(osName) &&
				(supportedOses.contains(osName) || supportedOses.contains(OsName.LINUX_RED_HAT_ENTERPRISE) ||
						OsName.LINUX_RED_HAT_ENTERPRISE.equals(osName));
	}

	/**
	 * Membership is checked against a list, built on each call, that holds only the umbrella name,
	 * 7_X and 8_X. Other Oracle names, such as LINUX_ORACLE_9_X, therefore return false here even
	 * when they are listed in supportedOses.
	 */
	private boolean isSupportedOracle(OsName osName) {
		List<OsName> oraclesToSupport = Arrays.asList(
				OsName.LINUX_ORACLE, OsName.LINUX_ORACLE_7_X, OsName.LINUX_ORACLE_8_X);
		return oraclesToSupport.contains(osName) &&
				(supportedOses.contains(osName) ||
					supportedOses.contains(OsName.LINUX_ORACLE) ||
					OsName.LINUX_ORACLE.equals(osName));
	}

	private boolean isSupportedAmazonLinux(OsName osName) {
		return ALL_LINUX_AMAZON_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
					supportedOses.contains(OsName.LINUX_AMAZON) || OsName.LINUX_AMAZON.equals(osName));
	}

	private boolean isSupportedUbuntu(OsName osName) {
		return ALL_LINUX_UBUNTU_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
						supportedOses.contains(OsName.LINUX_UBUNTU) || OsName.LINUX_UBUNTU.equals(osName));
	}

	private boolean isSupportedAlma(OsName osName) {
		return ALL_LINUX_ALMA_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
						supportedOses.contains(OsName.ALMA_LINUX) || OsName.ALMA_LINUX.equals(osName));
	}

	private boolean isSupportedDebian(OsName osName) {
		return ALL_LINUX_DEBIAN_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
						supportedOses.contains(OsName.LINUX_DEBIAN) || OsName.LINUX_DEBIAN.equals(osName));
	}

	private boolean isSupportedCentos(OsName osName) {
		return ALL_LINUX_CENTOS_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
						supportedOses.contains(OsName.LINUX_CENTOS) || OsName.LINUX_CENTOS.equals(osName));
	}

	private boolean isSupportedRocky(OsName osName) {
		return ALL_LINUX_ROCKY_NAMES.contains(osName) &&
				(supportedOses.contains(osName) ||
						supportedOses.contains(OsName.ROCKY_LINUX) || OsName.ROCKY_LINUX.equals(osName));
	}

	/**
	 * Follows the Solaris rule: any name in ALL_MAC_NAMES passes, and listing MAC accepts any
	 * name.
	 */
	private boolean isSupportedMac(OsName osName) {
		return OsName.UNKNOWN.equals(osName) && OsFamily.MAC.equals(family) ||
				supportedOses.contains(OsName.MAC) || ALL_MAC_NAMES.contains(osName);
	}

	/**
	 * ALL on either side gives true outright. Otherwise both sides must be known (non-null and not
	 * UNKNOWN) and equal. Example: this ALL with an UNKNOWN OS architecture gives true, but this
	 * UNKNOWN with any OS architecture other than ALL gives false.
	 */
	private boolean isSupported(OsArchitecture architecture) {
		boolean result = false;
		if (OsArchitecture.ALL.equals(this.architecture) || OsArchitecture.ALL.equals(architecture)) {
			result = true; // All architectures are supported

		} else if (architecture != null && !OsArchitecture.UNKNOWN.equals(this.architecture)
				&& !OsArchitecture.UNKNOWN.equals(architecture)) { // support specific architecture
			if (this.architecture.equals(architecture)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * architecture and family compare by reference. supportedOses uses List.equals, which is
	 * order-sensitive, so [A, B] and [B, A] make two records unequal. packageName may be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		OsSupportInfo that = (OsSupportInfo) o;
		return architecture == that.architecture && family == that.family && supportedOses.equals(that.supportedOses)
				&& Objects.equals(packageName, that.packageName);
	}

	/**
	 * Hashes the same four fields that equals compares, so equal records get equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(architecture, family, supportedOses, packageName);
	}
}
