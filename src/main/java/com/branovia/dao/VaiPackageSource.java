/*
 * Supplies agent package files, each keyed by its parsed package info.
 */
package com.branovia.dao;

import com.branovia.packaging.Packaging;

import java.io.File;
import java.util.Map;

public interface VaiPackageSource {
    String PACKAGE_EXTENSION = ".vai";

    Map<Packaging.PackageInfo, File> getAllPackages();
}
