package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of a WSUS replica synchronization task; status "OK" means the sync succeeded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusSyncDto {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public WsusSyncDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public WsusSyncDto setMessage(String message) {
        this.message = message;
        return this;
    }
}
