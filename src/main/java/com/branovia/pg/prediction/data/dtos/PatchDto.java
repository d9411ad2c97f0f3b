/*
 * Describes one patch by title, uid, installation status and size in megabytes. Setters return
 * this, so a patch can be built in one chained expression.
 */
package com.branovia.pg.prediction.data.dtos;

public class PatchDto {
    /**
     * These fields have package access, so other classes in this package can read or write them
     * without going through the accessors.
     */
    String title;
    String uid;
    String installationStatus;
    Integer sizeMb;

    public String getTitle() {
        return title;
    }

    public PatchDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public PatchDto setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getInstallationStatus() {
        return installationStatus;
    }

    public PatchDto setInstallationStatus(String installationStatus) {
        this.installationStatus = installationStatus;
        return this;
    }

    public Integer getSizeMb() {
        return sizeMb;
    }

    public PatchDto setSizeMb(Integer sizeMb) {
        this.sizeMb = sizeMb;
        return this;
    }
}
