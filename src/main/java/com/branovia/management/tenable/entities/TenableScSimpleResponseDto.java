/*
 * Carries the shared error fields, but here the JSON "response" key holds a flat list of
 * TenableScSimpleDto items rather than a paged object.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TenableScSimpleResponseDto extends TenableScGenericResponseDto {
    @JsonProperty(value = "response")
    private List<TenableScSimpleDto> simpleDtos;

    public List<TenableScSimpleDto> getSimpleDtos() {
        return simpleDtos;
    }

    public TenableScSimpleResponseDto setSimpleDtos(List<TenableScSimpleDto> simpleDtos) {
        this.simpleDtos = simpleDtos;
        return this;
    }
}
