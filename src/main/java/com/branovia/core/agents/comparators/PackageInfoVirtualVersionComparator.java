/*
 * Orders package infos by the virtual version in their metadata id, from newest to oldest.
 * Versions are parsed with Maven's artifact-version rules rather than compared as plain strings.
 */
package com.branovia.core.agents.comparators;

import com.branovia.packaging.Packaging;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class PackageInfoVirtualVersionComparator implements Comparator<Packaging.PackageInfo> {

    @Override
    public int compare(Packaging.PackageInfo first, Packaging.PackageInfo second) {
        String firstVirtualVersion = first.getMetaData().getId().getVirtualVersion();
        String secondVirtualVersion = second.getMetaData().getId().getVirtualVersion();
        DefaultArtifactVersion v1 = new DefaultArtifactVersion(firstVirtualVersion);
        DefaultArtifactVersion v2 = new DefaultArtifactVersion(secondVirtualVersion);

        // The arguments are swapped, so the order is descending. For "1.10" and "1.9", Maven ranks
        // 1.10 higher, so v2.compareTo(v1) is negative and "1.10" sorts first.
        return (v2.compareTo(v1));
    }

}
