/*
 * Wraps the list of per-update installation results that arrives under the JSON key
 * "Installations"; a missing key leaves the list null.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PatchExecutionResultDto {
    @JsonProperty("Installations")
    List<PatchInstallationDto> installationDtos;

    public List<PatchInstallationDto> getInstallationDtos() {
        return installationDtos;
    }

    public void setInstallationDtos(List<PatchInstallationDto> installationDtos) {
        this.installationDtos = installationDtos;
    }
}
