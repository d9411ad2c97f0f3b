/*
 * Carries one repository entry: an id, an enabled flag, a package count and an update-info flag,
 * all boxed so unset values read as null. Every setter returns the instance, so an entry can be
 * built in one chained expression starting from the no-argument constructor.
 */
package com.branovia.event.dtos;

public class SoftwareRepositoryDto {
    private String repoId;
    private Boolean enabled;
    private Integer numPackages;
    private Boolean hasUpdateInfo;

    public SoftwareRepositoryDto() {
    }

    public SoftwareRepositoryDto setRepoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    public String getRepoId() {
        return repoId;
    }

    public SoftwareRepositoryDto setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public SoftwareRepositoryDto setNumPackages(Integer numPackages) {
        this.numPackages = numPackages;
        return this;
    }

    public Integer getNumPackages() {
        return numPackages;
    }

    public SoftwareRepositoryDto setHasUpdateInfo(Boolean hasUpdateInfo) {
        this.hasUpdateInfo = hasUpdateInfo;
        return this;
    }

    public Boolean getHasUpdateInfo() {
        return hasUpdateInfo;
    }
}
