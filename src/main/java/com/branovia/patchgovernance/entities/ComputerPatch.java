/*
 * Plain, non-persisted holder that pairs one computer with a list of update patches and an
 * installed-status string; its fields are package-visible and its setters return nothing, so it
 * cannot be chained like the entities.
 */
package com.branovia.patchgovernance.entities;

import java.util.List;

public class ComputerPatch {

    PgComputer computer;
    List<UpdatePatch> updatePatches;
    String installedStatus;

    public PgComputer getComputer() {
        return computer;
    }

    public void setComputer(PgComputer computer) {
        this.computer = computer;
    }

    public List<UpdatePatch> getUpdatePatches() {
        return updatePatches;
    }

    public void setUpdatePatches(List<UpdatePatch> updatePatches) {
        this.updatePatches = updatePatches;
    }

    public void setInstalledStatus(String installedStatus) {
        this.installedStatus = installedStatus;
    }

    public String getInstalledStatus() {
        return installedStatus;
    }
}
