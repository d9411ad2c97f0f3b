/*
 * Carries an advisory's affected packages, its CVE identifiers and a payload path on top of the
 * fields inherited from EndpointUpdatesDto, with fluent setters that return this for chaining. The
 * nested Package type sorts by name and then version, while equality and hashing use name, version
 * and os. Epoch takes part in neither, so two packages that differ only by epoch are equal.
 * toString writes the inherited fields and then the package set, and leaves out the package part
 * when the set is null.
 */
package com.branovia.patchgovernance.dtos;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AdvisoryDto extends EndpointUpdatesDto {
    public static class Package implements Comparable<Package> {
        private String name;
        private String version;
        private String os;
        private String epoch;

        public String getOs() {
            return os;
        }

        public Package setOs(String os) {
            this.os = os;
            return this;
        }

        public String getEpoch() {
            return epoch;
        }

        public Package setEpoch(String epoch) {
            this.epoch = epoch;
            return this;
        }

        public String getName() {
            return name;
        }

        public Package setName(String name) {
            this.name = name;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public Package setVersion(String version) {
            this.version = version;
            return this;
        }

        @Override
        public int compareTo(Package o) {
            // Names decide first, e.g. "bash" sorts before "curl" whatever the versions. Only
            // equal names fall back to version. Both are plain String comparisons, so "10.0" sorts
            // before "9.0". A null name or version throws NullPointerException. Os is not
            // compared, so in a sorted set two entries that differ only in os compare as 0 and
            // only one of them is kept.
            int namesCmp = getName().compareTo(o.getName());
            return  namesCmp == 0 ? getVersion().compareTo(o.getVersion()) : namesCmp;
        }

        @Override
        public String toString() {
            // Epoch is not written, so two packages that differ only by epoch print the same.
            return "Package{" +
                    "name:" + name +
                    ",version:" + version +
                    ",os:" + os +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Package)) return false;
            Package aPackage = (Package) o;
            // Os counts here but not in compareTo, and epoch counts in neither.
            return Objects.equals(name, aPackage.name) &&
                    Objects.equals(version, aPackage.version) &&
                    Objects.equals(os, aPackage.os);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version, os);
        }
    }

    /**
     * Stored and returned as the same reference, and may be null. The ordering of its elements in
     * toString depends on the Set implementation the caller supplies.
     */
    private Set<Package> packages;

    private List<String> cveList;

    private String payloadPath;

    public Set<Package> getPackages() {
        return packages;
    }

    public AdvisoryDto setPackages(Set<Package> packages) {
        this.packages = packages;
        return this;
    }

    public List<String> getCveList() {
        return cveList;
    }

    public AdvisoryDto setCveList(List<String> cveList) {
        this.cveList = cveList;
        return this;
    }

    public String getPayloadPath() {
        return payloadPath;
    }

    public AdvisoryDto setPayloadPath(String payloadPath) {
        this.payloadPath = payloadPath;
        return this;
    }

    @Override
    public String toString() {
        return "AdvisoryDto{" +
                "updateId:" + getUpdateId() +
                ",title:" + getTitle() +
                ",operationSystem:" + getOperationSystem() +
                ",product:" + getProduct() +
                ",category:" + getCategory() +
                ",severity:" + getSeverity() +
                ",creationTime:" + getCreationTime() +
                getPackagesAsString() +
                '}';
    }

    private String getPackagesAsString() {
        // Gives "" for a null set, otherwise a leading comma followed by the set's own toString,
        // e.g. ",[Package{name:x,version:1,os:y}]", so toString never prints "null" for packages.
        return getPackages() == null ? "" : "," + getPackages().toString();
    }
}
