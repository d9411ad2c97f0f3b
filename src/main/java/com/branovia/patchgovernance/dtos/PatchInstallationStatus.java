/*
 * Groups the lowercase string codes for an update's download, install and removal states as public
 * constants, so status strings can be compared against named values instead of literals.
 */
package com.branovia.patchgovernance.dtos;

public class PatchInstallationStatus {
    /**
     * Failure codes for the download and install steps.
     */
    public static final String DOWNLOAD_FAIL = "download_fail";
    public static final String INSTALL_FAIL = "install_fail";

    public static final String TIMEOUT = "timeout";

    /**
     * Removal-side counterpart of TIMEOUT.
     */
    public static final String TIMEOUT_FOR_REMOVAL = "timeout_for_removal";

    public static final String INSTALLED = "installed";
    public static final String ALREADY_INSTALLED = "already_installed";
    public static final String INSTALLED_PENDING_REBOOT = "installed_pending_reboot";
    public static final String REMOVED = "removed";
    public static final String ALREADY_REMOVED = "already_removed";
    public static final String REMOVAL_FAIL = "removal_fail";
    public static final String REMOVAL_MISMATCH = "removal_mismatch";

    public static final String PENDING_DOWNLOAD = "pending_download";

    public static final String REMOVED_PENDING_REBOOT = "removed_pending_reboot";

    /**
     * Discovery codes come in install and removal variants, like the timeout pair above.
     */
    public static final String DISCOVERED = "discovered";
    public static final String DISCOVERED_FOR_REMOVAL = "discovered_for_removal";

    public static final String ALREADY_DOWNLOADED = "already_downloaded";
    public static final String DOWNLOADED = "downloaded";

    public static final String INAPPLICABLE = "inapplicable";
}
