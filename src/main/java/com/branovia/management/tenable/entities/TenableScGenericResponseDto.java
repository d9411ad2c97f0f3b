/*
 * Maps the top-level error and warning fields that the response subclasses share, using the JSON
 * names error_msg, error_code and warnings. Each subclass adds its own "response" payload, and
 * every setter returns this so calls can be chained.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TenableScGenericResponseDto {
    @JsonProperty(value = "error_msg")
    private String errorMsg;
    /**
     * Because this is a primitive int, a body without error_code deserializes to 0.
     */
    @JsonProperty(value = "error_code")
    private int errorCode;
    @JsonProperty(value = "warnings")
    private List<String> warnings;

    public String getErrorMsg() {
        return errorMsg;
    }

    public TenableScGenericResponseDto setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public TenableScGenericResponseDto setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public TenableScGenericResponseDto setWarnings(List<String> warnings) {
        this.warnings = warnings;
        return this;
    }
}
