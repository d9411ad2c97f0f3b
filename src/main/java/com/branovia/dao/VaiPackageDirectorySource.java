/*
 * Builds a map of agent packages from the configured directory. It lists the files ending in .vai,
 * reads each file's package info, validates that info, and keys the file by it. A file that fails
 * to read or fails validation is logged and left out, so one bad file does not stop the scan.
 */
package com.branovia.dao;

import com.branovia.packaging.Packaging;
import com.branovia.packaging.VaiPackage;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VaiPackageDirectorySource implements VaiPackageSource {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private PackageValidator packageValidator;

    /**
     * The suffix match is case-sensitive, so a name ending in ".VAI" is not picked up.
     */
    static final FilenameFilter packageExtensionFilter = makePackageExtensionFilter();
    private static FilenameFilter makePackageExtensionFilter() {
        return (dir, name) -> name.endsWith(".vai");
    }

    @Override
    public Map<Packaging.PackageInfo, File> getAllPackages() {
        File packageDirectory = new File(branoviaProperties.getAgentPackagesPath());
        if (logger.isDebugEnabled()) {
            logger.debug("vai package dir is: " + packageDirectory);
        }

        // Keys are PackageInfo values, so if two files give equal infos, the file listed later
        // replaces the earlier one.
        Map<Packaging.PackageInfo, File> ret = new HashMap<>();
        File[] files = packageDirectory.listFiles(packageExtensionFilter);
        // listFiles returns null when the path is not a readable directory; the method then
        // returns an empty map.
        if (files != null) {
            for (File file : files) {
                addPackageToMap(file, ret);
            }
        }

        return ret;
    }

    private void addPackageToMap(File file, Map<Packaging.PackageInfo, File> result) {
        try {
            boolean addToResult = true;
            Packaging.PackageInfo packageInfo = VaiPackage.getPackageInfo(file);
            try {
                // Only IllegalArgumentException counts as a rejection; any other runtime exception
                // from the validator ends the whole scan.
                packageValidator.validate(packageInfo);
            } catch (IllegalArgumentException e) {
                addToResult = false;
                if (logger.isWarnEnabled()) {
                    logger.warn("Validation on " + file.getAbsolutePath() + " failed since " + e.getMessage());
                }
            }

            if (addToResult) {
                result.put(packageInfo, file);
            }
        } catch (IOException e) {
            // The file is skipped, and only its path is logged, not the exception's cause.
            logger.warn("Failed to process package file: {}", file);
        }
    }
}
