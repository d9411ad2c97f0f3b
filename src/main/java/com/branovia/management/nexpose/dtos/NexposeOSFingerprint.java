/*
 * Jackson binds only the architecture from the fingerprint JSON and drops every other key; when
 * writing, it leaves the field out if it is null.
 */
package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The operating system Nexpose detected on an asset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NexposeOSFingerprint {
    private String architecture;

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }
}
