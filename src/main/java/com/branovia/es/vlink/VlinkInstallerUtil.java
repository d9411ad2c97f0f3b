/*
 * Chooses one connector installer file from a folder for a given target machine and version. The
 * public lookup lists files whose lowercased names start with "vlink" and narrows them to the name
 * prefix and suffix for the machine's OS family and architecture. It then keeps names containing a
 * match of the version, used as a regex, and returns the most recently modified one, throwing when
 * none remain. A separate static helper gives the path separator character for an OS family.
 */
package com.branovia.es.vlink;

import com.branovia.es.exceptions.CommandTargetOsTypeUnknownException;
import com.branovia.es.exceptions.ConnectorInstallerNotFoundException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VlinkInstallerUtil {

	public final static Logger logger = LoggerFactory
			.getLogger(VlinkInstallerUtil.class);

    /**
     * Every per-OS prefix extends this one, so the folder listing never drops a file that the OS
     * filter would keep.
     */
    public static final String VLINK_EXE_PREFIX = "vlink";
    public static final String VLINK_EXE_SUFFIX = ".exe";

    public File getVLinkAccordingToVmAndBranoviaVersion(
            File VlinkFolder, ServerDriverData vm, String branoviaVersion) {

        File[] vlinks = getAllvlinkInstallers(VlinkFolder);
        // listFiles returns null when the folder is not a readable directory; treating that as
        // empty leads to the not-found exception below instead of a NullPointerException.
        if (vlinks == null) {
            vlinks = new File[0];
        }

        List<File> vlinkList = filterInstallersByOS(vm,
                vlinks);
        vlinkList = filterInstallersByBranoviaVersion(branoviaVersion, vlinkList);

        // Checked before picking the newest file because Collections.max throws on an empty list.
        if (vlinkList.size() == 0) {
            throw new ConnectorInstallerNotFoundException(
                    VlinkFolder.getAbsolutePath(), branoviaVersion);
        }
        File vlink = lastModifiedInstaller(vlinkList);
        logger.info("Deploying " + vlink.getAbsolutePath());
        return vlink;
    }

    /**
     * Filter by Branovia version
     */
    private List<File> filterInstallersByBranoviaVersion(String branoviaVersion,
                                                        List<File> vlinks) {

        List<File> resultList = new ArrayList<>();

        // The version is compiled as a regular expression and find() matches anywhere in the name,
        // so in "3.1" the dot matches any character.
        Pattern p = Pattern.compile(branoviaVersion);

        for (File file : vlinks) {
            Matcher m = p.matcher(file.getName());
            if (m.find()) {
                resultList.add(file);
            }

        }
        return resultList;
    }

    private File[] getAllvlinkInstallers(File vlinkFolder) {
        return vlinkFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Lowercasing makes the prefix test case-insensitive, so "VLink_x" also passes.
                name = name.toLowerCase();
                return name.startsWith(VlinkInstallerUtil.VLINK_EXE_PREFIX);
            }
        });
    }

    private static File lastModifiedInstaller(List<File> vlinksList) {
        return Collections.max(vlinksList, new Comparator<File>() {
            public int compare(File o1, File o2) {
                // lastModified returns 0 for a file that has vanished, so such a file sorts as
                // oldest.
                Long l = o1.lastModified();
                Long l2 = o2.lastModified();

                return l.compareTo(l2);
            }
        });
    }

    private static List<File> filterInstallersByOS(ServerDriverData vm,
                                                   File[] vlinks) {
        // iterate over all Vlink folder and look for vlink executable

        List<File> vlinksList = new ArrayList<File>();
        String installerPrefix = VLINK_EXE_PREFIX;
        String installerSuffix = VLINK_EXE_SUFFIX;
        // A null vm, WINDOWS, or any family not handled below keeps Windows naming: prefix
        // "vlink-win", suffix ".exe".
        boolean isWindows = true;
        if (vm != null) {
            OsProperties osProperties = vm.getOsProperties();
            if (OsFamily.UNKNOWN.equals(osProperties.getOsFamily())) {
                throw new CommandTargetOsTypeUnknownException("<none>");
            } else if (OsFamily.LINUX.equals(osProperties.getOsFamily())) {
                if (!osProperties.getOsArchitecture().name().equalsIgnoreCase("unknown")) {
                    installerPrefix +=
                            "_installer_linux_" + osProperties.getOsArchitecture().name();
                } else {
                    // With an unknown architecture only the trailing underscore is added, so Linux
                    // installers for every architecture match.
                    installerPrefix +=
                            "_installer_linux_";
                }
                // An empty suffix skips the endsWith check in the loop below.
                installerSuffix = "";
                isWindows = false;
            } else if (OsFamily.SOLARIS.equals(osProperties.getOsFamily())) {
                // Any Solaris name other than SOLARIS_10 is treated as version 11; SOLARIS_10 with
                // unknown architecture gives prefix "vlink_installer_solaris10_".
                String solarisVersion = OsName.SOLARIS_10.equals(osProperties.getOsName()) ? "10" : "11";
                if (!osProperties.getOsArchitecture().name().equalsIgnoreCase("unknown")) {
                    installerPrefix += "_installer_solaris" + solarisVersion + "_" + osProperties.getOsArchitecture().name();
                } else {
                    installerPrefix += "_installer_solaris" + solarisVersion + "_";
                }
                installerSuffix = "";
                isWindows = false;
            } else if (OsFamily.AIX.equals(osProperties.getOsFamily())) {
                if (!osProperties.getOsArchitecture().name().equalsIgnoreCase("unknown")) {
                    installerPrefix += "_installer_aix_" + osProperties.getOsArchitecture().name();
                } else {
                    installerPrefix += "_installer_aix_";
                }
                installerSuffix = "";
                isWindows = false;
            }
        }
        if (isWindows) {
            installerPrefix += "-win";
        }
        // Both patterns and file names are lowercased, so "VLINK-WIN_2.EXE" matches prefix
        // "vlink-win" and suffix ".exe".
        installerSuffix = installerSuffix.toLowerCase();
        installerPrefix = installerPrefix.toLowerCase();
        for (File file : vlinks) {
            String fileName = file.getName().toLowerCase();
            if (fileName.startsWith(installerPrefix)
                    && (installerSuffix.length() == 0 || fileName.endsWith(installerSuffix))) {
                vlinksList.add(file);
            }
        }
        return vlinksList;
    }

    public static char dirSeperatorByOsFamily(OsFamily osFamily) {
        // Only WINDOWS yields a backslash; every other family, including UNKNOWN and null, yields
        // '/'.
        return OsFamily.WINDOWS.equals(osFamily) ? '\\' : '/';
    }

}
