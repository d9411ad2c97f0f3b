/*
 * Describes the outcome of one update installation as read from JSON, and turns its
 * comma-separated package text into package objects on demand.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PatchInstallationDto {
    @JsonProperty("UpdateId")
    String updateTargetId;
    @JsonProperty("status")
    String status;
    @JsonProperty("KB")
    String kbArticleIDs;

    @JsonProperty("transactionId")
    String transactionId;
    /**
     * Has no setter, so Jackson fills it through this annotated field; getEndpointPackages is the
     * only code that parses it.
     */
    @JsonProperty("Packages")
    String packages;
    @JsonProperty("endTime")
    String endTime;

    public String getUpdateTargetId() {
        return updateTargetId;
    }

    public void setUpdateTargetId(String updateTargetId) {
        this.updateTargetId = updateTargetId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKbArticleIDs() {
        return kbArticleIDs;
    }

    public void setKbArticleIDs(String kbArticleIDs) {
        this.kbArticleIDs = kbArticleIDs;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPackages() {
        return packages;
    }


    public String getEndTime() {
        return endTime;
    }

    public PatchInstallationDto setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * Splits packages on commas, then splits each entry on semicolons, trimming whitespace around
     * both separators. "curl;7.8, zlib ; 1.2 ; b5, bad" yields curl 7.8 and zlib 1.2 with build
     * time b5, while "bad" is dropped for lacking a version. Null or "" gives an empty list, and
     * parts after the third are ignored. Because split drops trailing empty parts, "a;" is dropped
     * too.
     */
    public List<EndpointPackageDto> getEndpointPackages() {
        if (StringUtils.isEmpty(getPackages())) {
            return Collections.emptyList();
        }
        return Stream.of(getPackages().split("\\s*,\\s*"))
                .map(pkg -> pkg.split("\\s*;\\s*"))
                .filter(pkgPair -> pkgPair.length > 1)
                .map(pkgPair -> {
                    EndpointPackageDto dto = new EndpointPackageDto()
                            .setName(pkgPair[0])
                            .setVersion(pkgPair[1]);
                    if (pkgPair.length > 2) {
                        dto.setBuildTime(pkgPair[2]);
                    }
                    return dto;
                }).collect(Collectors.toList());
    }
}
